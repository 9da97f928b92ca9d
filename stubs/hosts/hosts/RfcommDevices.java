/*
 * The Bluetooth devices of the stand-ins (the D200 terminal, the Vi218/Welbera reader): a
 * Robolectric shadow of BluetoothDevice whose RFCOMM sockets are Robolectric's shadow sockets, each
 * wired to the stand-in registered for the device's address, which then serves the bytes the app
 * writes and answers on the socket's input.
 */
package hosts;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class RfcommDevices {
    private static final Map<String, Peer> peers = new ConcurrentHashMap<>();

    /** A device stand-in: serves one connection, reading what the app writes and writing its answers. */
    public interface Peer {
        void serve(InputStream fromApp, OutputStream toApp) throws IOException;
    }

    private RfcommDevices() {
    }

    /** Pairs a device of this name and address with the adapter, served by the peer. */
    public static BluetoothDevice pair(String address, String name, Peer peer) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        java.util.Set<BluetoothDevice> bonded = new java.util.HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        peers.put(address, peer);
        return device;
    }

    static BluetoothSocket attach(BluetoothDevice device, BluetoothSocket socket) {
        Peer peer = peers.get(device.getAddress());
        if (peer != null) {
            Thread serving = new Thread(() -> {
                try (OutputStream toApp = new AppStream(shadowOf(socket).getInputStreamFeeder())) {
                    peer.serve(shadowOf(socket).getOutputStreamSink(), toApp);
                } catch (IOException ignored) {
                    // the app closed the socket
                }
            }, "stand-in " + device.getName());
            serving.setDaemon(true);
            serving.start();
        }
        return socket;
    }

    /** Reads one byte from the app; a pipe whose last writer thread ended is read again until data or the close comes. */
    public static int read(InputStream fromApp) throws IOException {
        while (true) {
            try {
                return fromApp.read();
            } catch (IOException e) {
                if (!"Pipe broken".equals(e.getMessage()) && !"Write end dead".equals(e.getMessage()))
                    throw e;
            }
        }
    }

    /**
     * The socket's pipe to the app refuses a write while the app thread that read last has ended
     * ("Read end dead"), until the app reads again from a live thread: the write is tried again.
     */
    private static final class AppStream extends FilterOutputStream {
        AppStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            for (int tries = 0; ; tries++) {
                try {
                    out.write(b, off, len);
                    return;
                } catch (IOException e) {
                    if (!"Read end dead".equals(e.getMessage()) || tries > 1000)
                        throw e;
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ie) {
                        throw new IOException(ie);
                    }
                }
            }
        }
    }

    @Implements(BluetoothDevice.class)
    public static class ShadowRfcommDevice extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice real;

        // a new socket for each connection (Robolectric's own shadow hands out one socket for all)
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocket(int channel) {
            return attach(real, Shadow.newInstanceOf(BluetoothSocket.class));
        }

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
            return attach(real, Shadow.newInstanceOf(BluetoothSocket.class));
        }

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            return attach(real, Shadow.newInstanceOf(BluetoothSocket.class));
        }
    }
}
