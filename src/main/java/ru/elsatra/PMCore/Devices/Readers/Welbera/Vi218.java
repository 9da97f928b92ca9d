/*
 * Adapts a Bluetooth card reader to the BaseReader contract by passing every operation to a
 * WelberaReader_Generic delegate. initConnection or initConnectionForWebsocket must run first,
 * because they create that delegate and wire its callbacks, and every other method dereferences
 * it. Reader events go to the inherited Events listener and error messages to BaseEvents, each
 * only when that listener is set. authorize only stores the amount, which startTransaction later
 * passes to the reader.
 */
package ru.elsatra.PMCore.Devices.Readers.Welbera;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import io.reactivex.Flowable;

import ru.elsatra.PMCore.Devices.BaseBluetoothDevice;
import ru.elsatra.PMCore.Devices.Readers.BaseReader;
import ru.elsatra.PMCore.Devices.Readers.CardTypes;
import ru.elsatra.PMCore.PMEngine;

public class Vi218 extends BaseReader {

    /**
     * Listener for error messages relayed from the delegate's BaseErrorEvents.
     */
    public interface BaseReaderEvents {
        void ErrorOccured(String message);
    }
    public BaseReaderEvents BaseEvents;

    /**
     * Null until a connection method runs, and replaced by a new instance on each connection call.
     */
    private WelberaReader_Generic reader;

    @Override
    public void initConnection(Context context, BluetoothDevice bluetoothDevice) {
        initEvents(bluetoothDevice);
        reader.Connect();

    }

    @Override
    public Flowable<String> initConnectionForWebsocket(Context context, BluetoothDevice bluetoothDevice) {
        initEvents(bluetoothDevice);
        return reader.ConnectForWebsocket();
    }

    /**
     * Builds a fresh delegate and installs both adapters before the caller connects, so any
     * callbacks raised while connecting already have handlers.
     */
    private void initEvents(BluetoothDevice bluetoothDevice) {
        reader = new WelberaReader_Generic(bluetoothDevice);
        reader.BaseEvents = new BaseBluetoothDevice.BaseErrorEvents() {
            @Override
            public void ErrorOccured(String message) {
                // Listeners are optional, and an event that arrives while no listener is set is
                // dropped.
                if (BaseEvents != null)
                    BaseEvents.ErrorOccured(message);
            }
        };
        reader.Events = new WelberaReaderEvents() {
            @Override
            public void ReaderReady() {
                // Sends the delegate's ReaderSerial as it reads at callback time.
                if (Events != null)
                    Events.ReaderReady(reader.ReaderSerial);
            }

                @Override
            public void ICEDataReceived(String readerSerial, String iceData1, String iceData2, CardTypes cardType, String last4Digits) {
                if (Events != null)
                {
                    // Reports the insertion before the data. The two IC strings are joined with an
                    // underscore, so "AB" and "CD" become "AB_CD", and the serial argument is
                    // passed as null.
                    Events.CardInserted();
                    Events.ICDataReceived(null, iceData1 + "_" + iceData2, cardType, last4Digits);
                }

            }

                @Override
            public void MagDataReceived(String readerSerial, String magData) {
                if (Events != null)
                    Events.MagDataReceived(null, magData);
            }

        };
    }

    /**
     * Set by authorize and read by startTransaction. It stays 0 if authorize is never called, and
     * authcode and trxid are not kept.
     */
    long amount = 0;
    @Override
    public void authorize(String authcode, long amount,String trxid) {
        this.amount = amount;
    }

    @Override
    public void startTransaction() {
        // Publishes the reader serial to PMEngine before the transaction starts.
        PMEngine.setReaderSn(reader.ReaderSerial);
        reader.StartTransaction(amount);
    }

    @Override
    public void getSerial() {
        reader.GetSerial();
    }

    @Override
    public Boolean ExtAuth(){
        return reader.ExternalAuth();
    }

    @Override
    public String sendWebSocket(String message) {
        return reader.SendWebSocket(message);
    }

    public String getSN() {
        return reader.ReaderSerial;
    }

    @Override
    public void disconnect() {
        reader.Disconnect();
    }

    @Override
    public Flowable<Boolean> disconnectForWebsocket() {
        return reader.DisconnectForWebsocket();
    }

    public String transactionResult(boolean result, String message) {
        return reader.transactionResult(result,message);
    }

}
