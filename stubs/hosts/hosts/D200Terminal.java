/*
 * Stand-in for the D200 payment terminal, a device reached over RFCOMM channel 1: it speaks the
 * library's framing (STX, '#', base64 of frame number, length, data and CRC-16, ETX; each frame
 * acknowledged), answers get-information with its description, and answers a transaction computed
 * from the request after its master calls: a LAN connection to the acquiring host (open, write
 * the authorisation request, read the host's answer, close) and the printer (open, a write per
 * receipt line, close).
 */
package hosts;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import ru.fenvavo.util.d200lib.util.Crc16;

/**
 * serve() answers each request message it reads in turn; a transaction first makes its host and
 * printer master calls, and each of those sends one message and blocks on readMessage() for the
 * app's reply before the next call is made.
 */
public final class D200Terminal implements RfcommDevices.Peer {
    private static final byte STX = 0x02, ETX = 0x03, ACK = 0x06, NAK = 0x15, MARK = '#';
    private static final byte LAN = 0x19, PRINTER = 0x03, OPEN = 1, READ = 2, WRITE = 3, CLOSE = 4;
    private static final Charset CP866 = Charset.forName("IBM866");

    private final String serial;
    private final int hostPort;
    private InputStream in;
    private OutputStream out;
    private int sequence;

    /** The acquiring host is on this loopback port. */
    public D200Terminal(String serial, int hostPort) {
        this.serial = serial;
        this.hostPort = hostPort;
    }

    /** Drops the link, as a terminal switched off would. */
    public void powerOff() throws IOException {
        out.close();
    }

    @Override
    public void serve(InputStream fromApp, OutputStream toApp) throws IOException {
        in = fromApp;
        out = toApp;
        byte[] request;
        while ((request = readMessage()) != null) {
            if (request[7] == 0x01)
                send(reply(request, concat(new byte[]{0x01}, ("D200 SN:" + serial + " SW:7.2.1").getBytes(CP866))));
            else if (request[7] == 0x02)
                send(transaction(request));
        }
    }

    private byte[] transaction(byte[] request) throws IOException {
        long amount = le(request, 8, 4);
        int requestId = (int) le(request, 15, 4);
        String hostAnswer = askHost(String.format(Locale.US, "AUTH %s %d %d", serial, amount, requestId));
        boolean approved = hostAnswer.startsWith("OK ");
        String auth = approved ? hostAnswer.substring(3).trim() : "";
        Date now = new Date();
        String rrn = String.format(Locale.US, "%012d", Math.abs((serial + now.getTime()).hashCode()));
        printReceipt(String.format(Locale.US, "ОПЛАТА %.2f РУБ", amount / 100.0), "ТЕРМИНАЛ 00012345", "RRN " + rrn,
                approved ? "КОД АВТОРИЗАЦИИ " + auth : "ОТКАЗ: " + hostAnswer, approved ? "ОДОБРЕНО" : "НЕ ОДОБРЕНО");

        byte[] body = new byte[214 - 7];
        put(body, 0, le(approved ? 0 : 5, 2));
        put(body, 2, text(auth, 7));
        put(body, 9, text(rrn, 13));
        put(body, 22, text(String.format(Locale.US, "%05d", requestId % 100000), 5));
        // The card number, expiry, terminal id and payment system written here are fixed values,
        // the same for every transaction, whereas a real payment terminal reports the card it
        // actually read.
        put(body, 27, text("220220******4321", 20));
        put(body, 47, text("12/28", 6));
        put(body, 53, text(approved ? "" : hostAnswer, 32));
        put(body, 85, le(Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(now)), 4));
        put(body, 89, le(Integer.parseInt(new SimpleDateFormat("HHmmss", Locale.US).format(now)), 4));
        put(body, 94, text("00012345", 9));
        put(body, 103, text("MIR", 32));
        put(body, 188, le(requestId, 4));
        put(body, 203, le(0x00010002, 4));
        return reply(request, body);
    }

    private String askHost(String question) throws IOException {
        byte[] open = new byte[8];
        put(open, 2, new byte[]{127, 0, 0, 1});
        put(open, 6, le(hostPort, 2));
        if (masterCall(LAN, OPEN, open)[0] != 0)
            return "НЕТ СВЯЗИ С ХОСТОМ";
        masterCall(LAN, WRITE, question.getBytes(CP866));
        byte[] answer;
        do {
            answer = masterCall(LAN, READ, le(256, 2));
        } while (answer.length <= 12);
        masterCall(LAN, CLOSE, new byte[0]);
        return new String(answer, 12, (int) le(answer, 10, 2), CP866);
    }

    private void printReceipt(String... lines) throws IOException {
        masterCall(PRINTER, OPEN, new byte[0]);
        for (String line : lines)
            masterCall(PRINTER, WRITE, concat(new byte[]{0}, line.getBytes(CP866)));
        masterCall(PRINTER, CLOSE, new byte[0]);
    }

    /** A request of the terminal's own to the app; returns the app's reply. */
    private byte[] masterCall(byte device, byte instruction, byte[] params) throws IOException {
        byte[] call = new byte[12 + params.length];
        call[0] = 0x01;
        put(call, 1, le(call.length - 7, 2));
        call[3] = (byte) ++sequence;
        call[7] = instruction;
        call[8] = device;
        put(call, 10, le(params.length, 2));
        put(call, 12, params);
        send(call);
        return readMessage();
    }

    private static byte[] reply(byte[] request, byte[] body) {
        byte[] header = new byte[7];
        put(header, 1, le(body.length, 2));
        System.arraycopy(request, 3, header, 3, 3);
        header[6] = (byte) 0x80;
        return concat(header, body);
    }

    /** Reads frames, acknowledging each, until a whole message; null when the app closed the link. */
    private byte[] readMessage() throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            int b = RfcommDevices.read(in);
            if (b == -1)
                return null;
            if (b != STX)
                continue;
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            while ((b = RfcommDevices.read(in)) != ETX) {
                if (b == -1)
                    return null;
                frame.write(b);
            }
            byte[] bytes = Base64.decode(frame.toString("US-ASCII").substring(1), Base64.NO_WRAP);
            int length = bytes[1] & 0xFF;
            boolean whole = Arrays.equals(Crc16.calculateAsBytes(Arrays.copyOf(bytes, 2 + length)),
                    Arrays.copyOfRange(bytes, 2 + length, 4 + length));
            write(new byte[]{whole ? ACK : NAK});
            if (!whole)
                continue;
            message.write(bytes, 2, length);
            if ((bytes[0] & 0x80) == 0)
                return message.toByteArray();
        }
    }

    /** Sends a message in frames of up to 180 bytes, each sent again until acknowledged. */
    private void send(byte[] message) throws IOException {
        int frames = message.length / 180 + 1;
        for (int i = 0; i < frames; i++) {
            byte[] data = Arrays.copyOfRange(message, i * 180, Math.min(message.length, (i + 1) * 180));
            byte number = (byte) (frames == 1 ? 0 : i < frames - 1 ? 0x80 + i : i);
            byte[] body = concat(new byte[]{number, (byte) data.length}, data);
            byte[] frame = concat(new byte[]{STX, MARK}, Base64.encode(concat(body, Crc16.calculateAsBytes(body)), Base64.NO_WRAP),
                    new byte[]{ETX});
            int answer;
            do {
                write(frame);
                while ((answer = RfcommDevices.read(in)) != ACK && answer != NAK)
                    if (answer == -1)
                        throw new IOException("closed");
            } while (answer == NAK);
        }
    }

    private void write(byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    private static byte[] text(String s, int length) {
        return Arrays.copyOf(s.getBytes(CP866), length);
    }

    private static byte[] le(long value, int length) {
        byte[] res = new byte[length];
        for (int i = 0; i < length; i++)
            res[i] = (byte) (value >>> (8 * i));
        return res;
    }

    private static long le(byte[] data, int from, int length) {
        long res = 0;
        for (int i = length - 1; i >= 0; i--)
            res = (res << 8) | (data[from + i] & 0xFF);
        return res;
    }

    private static void put(byte[] target, int at, byte[] data) {
        System.arraycopy(data, 0, target, at, data.length);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream res = new ByteArrayOutputStream();
        for (byte[] p : parts)
            res.write(p, 0, p.length);
        return res.toByteArray();
    }
}
