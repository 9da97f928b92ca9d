package ru.elsatra.PMCore.Devices.Readers.Welbera;

import android.bluetooth.BluetoothDevice;

import org.apache.commons.codec.DecoderException;
import org.javatuples.Pair;

import io.reactivex.Flowable;

import ru.elsatra.PMCore.PMEngine;

/**
 * The Welbera reader as Vi218 drives it: the transaction runs on a thread of its own, and the
 * reader can be reached as a stream for the firmware update, which relays APDUs given as hex.
 */
public class WelberaReader_Generic extends WelberaReader {

    public WelberaReader_Generic(BluetoothDevice device) {
        super(device);
    }

    @Override
    public void StartTransaction(long amount) {
        new Thread(new StartTransactionTask(
                this, new byte[2][], new String[1], new String[]{ReaderSerial}, amount, new String[1])).start();
    }

    static void RunTransactionTask(WelberaReader_Generic reader, byte[][] data, String[] icc, String[] serial, long amount, String[] panIV) {
        reader.RunTransaction(amount);
    }

    private void RunTransaction(long amount) {
        super.StartTransaction(amount);
    }

    /**
     * Connects and authenticates; emits the reader's serial, which the engine's update calls go by,
     * or "" when the reader couldn't be reached.
     */
    public Flowable<String> ConnectForWebsocket() {
        return Flowable.fromCallable(() -> {
            Connect();
            if (ReaderSerial == null)
                return "";
            PMEngine.setReaderSn(ReaderSerial);
            return ReaderSerial;
        });
    }

    public Flowable<Boolean> DisconnectForWebsocket() {
        return Flowable.fromCallable(() -> {
            Disconnect();
            return true;
        });
    }

    /** Sends the APDU given as hex; returns the reply's data and status word as hex, "" when none came. */
    public String SendWebSocket(String message) {
        try {
            SendData(hexStringToByteArray(message));
        } catch (DecoderException e) {
            return "";
        }
        Pair<byte[], byte[]> reply = RecvData();
        return reply == null ? "" : bytesToHex(reply.getValue1()) + bytesToHex(reply.getValue0());
    }
}
