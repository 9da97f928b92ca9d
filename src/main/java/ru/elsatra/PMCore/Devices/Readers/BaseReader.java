/*
 * Declares what a card reader must offer the engine: connecting, authorizing an amount with a
 * transaction id, starting the transaction and disconnecting. It also declares stream versions of
 * connect and disconnect and a raw message call. Other results come back through the Events
 * listener.
 */
package ru.elsatra.PMCore.Devices.Readers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import io.reactivex.Flowable;

/**
 * A card reader the engine drives: connect, authorize the amount, start the transaction; card data
 * and errors come back through Events.
 */
public abstract class BaseReader {

    public interface ICRK2Events {
        void ReaderReady(String serial);

        void CardInserted();

        /**
         * Chip data carries a token, the TLV data as a string, the card type and the card's last
         * four digits.
         */
        void ICDataReceived(String token, String tlvdata, CardTypes cardType, String last4Digits);

        void MagDataReceived(String token, String magdata);

        void OnErrorOccured(String error);
    }

    public ICRK2Events Events;

    public abstract void initConnection(Context context, BluetoothDevice bluetoothDevice);

    /**
     * Unlike initConnection, the websocket variants return their result as a stream instead of
     * reporting through Events.
     */
    public abstract Flowable<String> initConnectionForWebsocket(Context context, BluetoothDevice bluetoothDevice);

    public abstract void authorize(String authcode, long amount, String trxid);

    public abstract void startTransaction();

    public abstract void getSerial();

    public abstract Boolean ExtAuth();

    public abstract String sendWebSocket(String message);

    public abstract void disconnect();

    public abstract Flowable<Boolean> disconnectForWebsocket();
}
