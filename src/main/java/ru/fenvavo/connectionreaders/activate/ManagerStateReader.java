/*
 * Drives the connect and disconnect lifecycle of a single CardReader and relays its connection
 * events to a ConnectionReader. activateReader(ReaderType) either creates and connects a reader at
 * once or, if one is connected, disconnects it and sets startNewReader so that the following
 * onReaderDisconnected callback builds and connects the new one. While a reader is connected, a
 * Bluetooth broadcast receiver stops it when an ACL disconnect arrives. A ConnectionReader must be
 * set before callbacks arrive, because onReaderConnected, onReaderError and a plain disconnect
 * call it without a null check.
 */
package ru.fenvavo.connectionreaders.activate;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.List;

import ru.fenvavo.cardreaderlib.manager.CardReader;
import ru.fenvavo.cardreaderlib.manager.methods.output.CardReaderConnectionHandler;
import ru.fenvavo.connectionreaders.activate.enums.ReaderType;
import ru.fenvavo.connectionreaders.activate.handler.ConnectionReader;

public class ManagerStateReader implements CardReaderConnectionHandler {

    private ReaderType readerType;
    private ConnectionReader connectionReader;
    private Context context;
    private CardReader cardReader = null;
    private boolean connectedDevice = false;
    /**
     * Set only while a switch to another reader type is pending; launchNewReader reads it to
     * choose between restarting and reporting a disconnect.
     */
    private boolean startNewReader = false;

    /**
     * This receiver is registered in the method onReaderConnected
     * and is used to listen for the disconnectivity.
     */
    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // The device is only logged; an ACL disconnect of any Bluetooth device, not just the
            // reader's, stops the current reader.
            Log.d("123",
                    "Device " + device.getName() + ", received " + action
                            + " event.");
            if ((action.equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED))
                    || (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED))) {
                stopReader();
            }
        }
    };

    public ManagerStateReader(Context context) {
        this.context = context;
    }

    public ManagerStateReader(Context context, ConnectionReader connectionReader) {
        this(context);
        setConnectionReader(connectionReader);
    }

    public void setConnectionReader(ConnectionReader connectionReader) {
        this.connectionReader = connectionReader;
    }

    /**
     * Connect new card reader
     *
     * @param cardReader
     */


    public CardReader activateReader(CardReader cardReader, String nameDevice) {
        // Adopts a reader created elsewhere; selectedReader is called only when that reader is not
        // yet connected, so an already connected reader is returned untouched.
        this.cardReader = cardReader;
        if (cardReader.isConnected() == false) {
            cardReader.selectedReader(nameDevice);
        }
        return cardReader;

    }

    public CardReader activateReader(ReaderType readerType) {
        this.readerType = readerType;
        if (cardReader != null && connectedDevice) {
            // The new reader is created only after onReaderDisconnected arrives, so in this branch
            // the returned value is still the old reader.
            startNewReader = true;
            cardReader.disconnect();
            connectedDevice = false;
        } else {
            startNewReader = false;
            initCardReader(readerType, context);
            cardReader.connect();
        }
        return cardReader;
    }

    public void selectReaderFromList(String nameDevice) {
        // Requires a reader from an earlier activateReader call; with none, this throws
        // NullPointerException.
        cardReader.selectedReader(nameDevice);
    }

    public void stopReader(){
        // Clearing the restart flag makes the resulting onReaderDisconnected report the disconnect
        // and drop the reader rather than start a queued one.
        startNewReader = false;
        if (cardReader != null) {
            cardReader.disconnect();
        }
    }

    public boolean getConnectedDevice() {
        return connectedDevice;
    }

    private void initCardReader(ReaderType readerType, Context context) {
        SelectCardReaderManager selectCardReaderManager = new SelectCardReaderManager(readerType);
        cardReader = selectCardReaderManager.create(context, this);
    }

    private void launchNewReader() {
        if (startNewReader) {
            initCardReader(readerType, context);
            cardReader.connect();
        } else {

            // Cleared after the callback, which receives the reader that disconnected.
            connectionReader.onDisconnected(cardReader);
            cardReader = null;
        }
    }


    @Override
    public void onReaderConnected() {
        connectedDevice = true;

        // The receiver is registered on every connect and removed in both disconnect callbacks, so
        // it listens only between those events.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        context.registerReceiver(mBluetoothReceiver, filter);

        connectionReader.onConnected(cardReader);
    }

    @Override
    public void onReaderDisconnected() {
        connectedDevice = false;
        unregisterReceiver();
        launchNewReader();
    }

    @Override
    public void onReaderDisconnectedWithOutCallbacks() {
        // Unlike onReaderDisconnected, this neither notifies the ConnectionReader nor starts a
        // pending reader, and cardReader is kept.
        unregisterReceiver();
        connectedDevice = false;
    }

    @Override
    public void onReaderError() {
        connectedDevice = false;

        connectionReader.onConnectedError(cardReader);
    }


    @Override
    public void viewDeviceOfList(List<String> listDevice) {
        connectionReader.onDeviceList(listDevice);

    }

    public CardReader getCardReader() {
        return cardReader;
    }

    public void setCardReader(CardReader cardReader) {
        this.cardReader = cardReader;
    }

    private void unregisterReceiver(){
        // Swallowing the exception lets this run when no receiver is registered, since
        // Context.unregisterReceiver throws IllegalArgumentException in that case.
        try {
            context.unregisterReceiver(mBluetoothReceiver);
        } catch (Exception e){

        }
    }


}
