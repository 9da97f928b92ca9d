/*
 * Runs the D200 library end to end: a D200Terminal is paired through the shadowed RFCOMM devices,
 * and a local TCP server plays the acquiring host the terminal calls during a payment. Every
 * receiver callback appends to events in arrival order, so index 0 is "connected" and next(i)
 * waits for the i-th later callback. One test walks device information, an approved and a declined
 * payment, and a disconnect; the other powers the terminal off and expects the lost-link report.
 */
package ru.dorridex.osdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import hosts.D200Terminal;
import hosts.RfcommDevices;
import ru.fenvavo.util.d200lib.D200Controller;
import ru.fenvavo.util.d200lib.ExternalD200CallbackReceiver;
import ru.fenvavo.util.d200lib.dto.DeviceInformationData;
import ru.fenvavo.util.d200lib.dto.TransactionInputData;
import ru.fenvavo.util.d200lib.dto.TransactionResultData;
import ru.fenvavo.util.d200lib.enums.CardEntryType;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RfcommDevices.ShadowRfcommDevice.class)
public class D200Test {
    /**
     * Written by the receiver callbacks and polled by next(), hence the synchronized list.
     */
    final List<Object> events = Collections.synchronizedList(new ArrayList<>());
    final List<String> hostRequests = Collections.synchronizedList(new ArrayList<>());
    ServerSocket host;
    D200Terminal terminal;
    D200Controller controller;

    @Before
    public void setUp() throws Exception {
        // the acquiring host: approves up to 1000.00, answering "OK <auth code>"
        host = new ServerSocket(0);
        // Serves one request per connection: a single read of up to 256 bytes is decoded as code
        // page 866 and recorded. Its third space-separated word is the amount in minor units, e.g.
        // "AUTH D2000042 15000 77" gives 15000, at most 100000 and so approved.
        Thread hostThread = new Thread(() -> {
            // Ends once tearDown closes the socket: accept throws, the catch swallows it and the
            // check fails.
            while (!host.isClosed()) {
                try (Socket s = host.accept()) {
                    InputStream in = s.getInputStream();
                    byte[] buf = new byte[256];
                    String request = new String(buf, 0, in.read(buf), Charset.forName("IBM866"));
                    hostRequests.add(request);
                    long amount = Long.parseLong(request.split(" ")[2]);
                    s.getOutputStream().write((amount <= 100000 ? "OK 654321" : "DECLINED LIMIT").getBytes());
                    s.getOutputStream().flush();
                    // Holds the socket open until the terminal sends a byte or closes its side.
                    in.read();
                } catch (Exception ignored) {
                    // closed
                }
            }
        });
        // Daemon, so a thread blocked in accept does not keep the JVM running.
        hostThread.setDaemon(true);
        hostThread.start();

        // Port 0 above let the system choose a free port, which the terminal is given here;
        // D2000042 reappears in the information text and the host request.
        terminal = new D200Terminal("D2000042", host.getLocalPort());
        BluetoothDevice device = RfcommDevices.pair("00:11:22:AA:BB:CC", "D200-0042", terminal);
        controller = new D200Controller(new ExternalD200CallbackReceiver() {
            public void onConnected() { events.add("connected"); }
            public void onConnectionError(String message) { events.add("error " + message); }
            public void onConnectionProcessInterrupted() { events.add("interrupted"); }
            public void onDisconnected() { events.add("disconnected"); }
            public void onConnectionLost() { events.add("lost"); }
            public void onDeviceInformationReceived(DeviceInformationData data) { events.add(data.getInformation()); }
            public void onTransactionCompleted(TransactionResultData data) { events.add(data); }
        });
        controller.init();
        controller.connect(device);
        AppRunner.waitFor(() -> events.contains("connected"));
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * Waits through AppRunner.waitFor, which idles the main looper up to 400 times, 25 ms apart,
     * before failing.
     */
    private Object next(int index) {
        AppRunner.waitFor(() -> events.size() > index);
        return events.get(index);
    }

    @Test
    public void informationTransactionWithMasterCallsAndDisconnect() {
        controller.getInformation();
        assertEquals("D200 SN:D2000042 SW:7.2.1", next(1));

        // 15000 minor units is 150.00 in currency 643, under the host's limit, with request id 77.
        controller.makeTransaction(new TransactionInputData(15000, 643, TransactionInputData.OPERATION_PAYMENT, 77));
        TransactionResultData paid = (TransactionResultData) next(2);
        assertEquals(Collections.singletonList("AUTH D2000042 15000 77"), hostRequests);
        assertEquals(0, paid.getResultCode());
        assertEquals("654321", paid.getAuthorizationCode());
        assertEquals("00012345", paid.getTerminalNumber());
        assertEquals("MIR", paid.getPaymentSystemName());
        assertEquals(77, paid.getRequestId());
        assertEquals(CardEntryType.CHIP, paid.getCardEntryType());
        assertTrue(paid.isPinEntered());
        assertTrue(paid.getReceipt(), paid.getReceipt().startsWith("ОПЛАТА 150.00 РУБ\n") && paid.getReceipt().contains("КОД АВТОРИЗАЦИИ 654321\n"));

        // 250000 exceeds 100000, so the host declines and its reply becomes the error message.
        controller.makeTransaction(new TransactionInputData(250000, 643, TransactionInputData.OPERATION_PAYMENT, 78));
        TransactionResultData declined = (TransactionResultData) next(3);
        assertEquals(5, declined.getResultCode());
        assertEquals("DECLINED LIMIT", declined.getErrorMessage());

        controller.disconnect();
        assertEquals("disconnected", next(4));
    }

    @Test
    public void lostConnectionIsReported() throws Exception {
        controller.getInformation();
        next(1);
        terminal.powerOff();
        assertEquals("lost", next(2));
    }
}
