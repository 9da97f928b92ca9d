/*
 * Stand-in for the Vi218 / Welbera card reader, a device reached over RFCOMM: it answers the frames
 * the payment SDK and the reader SDK send (AA 55, length low byte first, APDU, CRC-16 with
 * polynomial 0x8408 and start 0xFFFF, MSB first), computing each answer from the request and its
 * own state: random and external authentication with the reader key, device settings (7E 44), battery, keys,
 * PIN, card power and APDU, the 7E 41 transaction steps for the card presented (chip or magnetic
 * stripe), wake-up, and firmware frames (80 50) that set its firmware version. Status words: 90 00,
 * 63 00 (authentication failed), 67 00 (image length wrong), 69 85 (frames out of order), 6A 82 (no
 * chip card powered), 6A 86 (unknown setting), 92 00 (no card), 6D 00 (unknown command).
 */
package hosts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

public class WelberaReaderDevice implements RfcommDevices.Peer {
    /** A card the reader is shown: chip (EMV data with its CVM) or magnetic stripe. */
    public static final class Card {
        final String pan;
        final boolean chip;
        final String cvm;

        private Card(String pan, boolean chip, String cvm) {
            this.pan = pan;
            this.chip = chip;
            this.cvm = cvm;
        }

        /** A chip card asking for online PIN. */
        public static Card chip(String pan) {
            return new Card(pan, true, "420300");
        }

        public static Card magstripe(String pan) {
            return new Card(pan, false, "");
        }
    }

    private final byte[] key = new byte[16];
    private final Random random = new Random();
    private volatile String firmwareVersion;
    private volatile Card card;
    private final String name;
    private final java.util.Map<Integer, String> prompts = new java.util.HashMap<>();
    private String serial;
    private byte[] challenge;
    private int keyStatus = 0x80;
    /** Battery charge, in percent. */
    private final byte battery = 87;
    private boolean powered;
    private ByteArrayOutputStream image;
    private int expectedLength;
    /** The amount of the transaction under way, from step 0. */
    private String amount = "";

    public WelberaReaderDevice(String serial, String name, String firmwareVersion) {
        this.serial = serial;
        this.name = name;
        this.firmwareVersion = firmwareVersion;
    }

    public void present(Card card) {
        this.card = card;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    @Override
    public void serve(InputStream in, OutputStream out) throws IOException {
        byte[] apdu;
        while ((apdu = readFrame(in)) != null) {
            byte[] reply = frame(answer(apdu));
            // the radio link hands a longer frame over in two pieces
            int piece = reply.length > 32 ? reply.length / 2 : reply.length;
            out.write(reply, 0, piece);
            out.flush();
            if (piece < reply.length) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                out.write(reply, piece, reply.length - piece);
                out.flush();
            }
        }
    }

    /** The reply to one APDU: data, then the status word. */
    byte[] answer(byte[] apdu) {
        int cla = apdu[0] & 0xFF, ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        byte[] data = apdu.length > 6 ? Arrays.copyOfRange(apdu, 6, 6 + (((apdu[4] & 0xFF) << 8) | (apdu[5] & 0xFF))) : new byte[0];
        if (cla == 0x80 && ins == 0x00)
            return sw(0x9000);
        if (cla == 0x80 && ins == 0x14) {
            challenge = new byte[((apdu[4] & 0xFF) << 8) | (apdu[5] & 0xFF)]; // as many as its Le asks
            random.nextBytes(challenge);
            return concat(challenge, sw(0x9000));
        }
        if (cla == 0x80 && ins == 0x13)
            return sw(challenge != null && Arrays.equals(des(Cipher.ENCRYPT_MODE, data), challenge) ? 0x9000 : 0x6300);
        if (cla == 0x7E && ins == 0x44)
            return settings(p1, p2, data);
        if (cla == 0x7E && ins == 0x41)
            return transaction(p1, p2, data);
        if (cla == 0x80 && ins == 0x50)
            return firmware(p1, data);
        if (cla == 0x80 && ins == 0x15) {
            int type = p2 & 0x0F; // 0xF1 loads the same key as 0x01: the master key, PIN key, track key
            keyStatus |= type == 0x00 ? 0x20 : type == 0x01 ? 0x04 : type == 0x03 ? 0x08 : 0;
            return sw(0x9000);
        }
        if (cla == 0x80 && ins == 0x18) {
            byte[] block = unhex("041234FFFFFFFFFF");
            return concat(p1 == 0 && p2 == 0 ? "1234".getBytes(StandardCharsets.US_ASCII) : des(Cipher.ENCRYPT_MODE, block), sw(0x9000));
        }
        if (cla == 0x80 && ins == 0x1A)
            return card != null && card.chip && powered ? concat(unhex("9000"), sw(0x9000)) : sw(0x6A82);
        if (cla == 0x80 && ins == 0x1B)
            return concat(new byte[]{(byte) (card != null && card.chip ? 1 : 0)}, sw(0x9000));
        if (cla == 0x80 && ins == 0x1C)
            return sw(0x9000);
        if (cla == 0x80 && ins == 0x1D)
            return concat(new byte[]{(byte) keyStatus}, sw(0x9000));
        if (cla == 0x80 && ins == 0x1E)
            return concat(des(Cipher.ENCRYPT_MODE, unhex("3132333435360000")), sw(0x9000));
        if (cla == 0x80 && ins == 0x1F) {
            powered = p1 == 0x01 && card != null && card.chip;
            return p1 == 0x01 ? (powered ? concat(unhex("3B6500002063CBA000"), sw(0x9000)) : sw(0x6A82)) : sw(0x9000);
        }
        if (cla == 0x80 && ins == 0x20) {
            keyStatus = 0x80;
            return sw(0x9000);
        }
        if (cla == 0x70 && ins == 0x86 || cla == 0x7E && ins == 0x16)
            return sw(0x9000);
        if (cla == 0x7E && ins == 0x31)
            return concat(new byte[]{battery}, sw(0x9000));
        return sw(0x6D00);
    }

    private byte[] transaction(int p1, int step, byte[] data) {
        Card shown = card;
        if (step == 0) {
            if (shown == null)
                return sw(0x9200);
            amount = hex(Arrays.copyOfRange(data, 1, 7));
            if (!shown.chip) {
                byte[] track2 = (shown.pan + "=2812").getBytes(StandardCharsets.US_ASCII);
                byte[] masked = (shown.pan.substring(0, 6) + "******" + shown.pan.substring(shown.pan.length() - 4)).getBytes(StandardCharsets.US_ASCII);
                byte[] tracks = (p1 & 0x80) != 0 ? Arrays.copyOf(track2, (track2.length + 7) / 8 * 8) : track2;
                byte[] head = concat(new byte[]{0x00}, "201".getBytes(StandardCharsets.US_ASCII));
                // a request without an amount asks for card info: service code, track 2, name, number, expiry
                if (data.length < 14)
                    return concat(head, new byte[]{(byte) (track2.length * ((p1 & 0x40) != 0 ? 2 : 1))}, tracks,
                            new byte[]{0, (byte) masked.length}, masked, "2812".getBytes(StandardCharsets.US_ASCII), sw(0x9000));
                // type, service code, track lengths, tracks (one block padded to 8 when P1 has 80), holder's name, masked number
                return concat(head, new byte[]{0, (byte) track2.length, 0}, tracks, new byte[]{0, (byte) masked.length}, masked, sw(0x9000));
            }
            String tlv = "5A08" + shown.pan + "9F0206" + amount + "9F3403" + shown.cvm
                    + "9F2608" + String.format(Locale.US, "%016X", (shown.pan + amount).hashCode() & 0xFFFFFFFFL);
            byte[] ic = unhex(tlv);
            byte[] padded = Arrays.copyOf(ic, (ic.length + 7) / 8 * 8);
            // type, result (02: online), length, data
            return concat(new byte[]{0x01, 0x02, (byte) (ic.length >> 8), (byte) ic.length}, padded, sw(0x9000));
        }
        // IC data comes in whole 8-byte blocks when P1 has 40
        int block = (p1 & 0x40) != 0 ? 8 : 1;
        if (step == 1) {
            byte[] tlv = unhex("9F2701809F360200" + String.format("%02X", amount.hashCode() & 0x7F));
            return concat(new byte[]{0, (byte) tlv.length}, Arrays.copyOf(tlv, (tlv.length + block - 1) / block * block), sw(0x9000));
        }
        // step 2: the host's answer (8A, "00" approves) completes the transaction on the card
        boolean approved = hex(data).contains("8A023030");
        byte[] tlv = unhex("9F2701" + (approved ? "40" : "00"));
        return concat(new byte[]{(byte) (approved ? 0 : 1), 0, (byte) tlv.length}, Arrays.copyOf(tlv, (tlv.length + block - 1) / block * block), sw(0x9000));
    }

    /**
     * 7E 44: P1 02 reads (P2 01 serial, 02 name, 03 firmware version), P1 03 sets (01 serial, 02
     * country, 03 currency), P1 07 the prompt messages (P2 01 reads the ids given, else sets), P1 00 and
     * 01 the AID and CA key lists, 08 the revocation list.
     */
    private byte[] settings(int p1, int p2, byte[] data) {
        if (p1 == 0x02) {
            String value = p2 == 0x01 ? serial : p2 == 0x02 ? name : p2 == 0x03 ? firmwareVersion : null;
            return value == null ? sw(0x6A86) : concat(value.getBytes(StandardCharsets.US_ASCII), sw(0x9000));
        }
        if (p1 == 0x03) {
            if (p2 == 0x01)
                serial = new String(data, StandardCharsets.US_ASCII);
            return sw(0x9000);
        }
        if (p1 == 0x07 && p2 == 0x01) {
            ByteArrayOutputStream res = new ByteArrayOutputStream();
            for (byte id : data) {
                byte[] text = prompts.getOrDefault((int) id, "").getBytes(java.nio.charset.Charset.forName("GB2312"));
                res.write(id);
                res.write(text.length);
                res.write(text, 0, text.length);
            }
            return concat(res.toByteArray(), sw(0x9000));
        }
        if (p1 == 0x07) {
            for (int i = 0; i + 1 < data.length; i += 2 + (data[i + 1] & 0xFF))
                prompts.put((int) data[i], new String(data, i + 2, data[i + 1] & 0xFF, java.nio.charset.Charset.forName("GB2312")));
            return sw(0x9000);
        }
        return p1 == 0x00 || p1 == 0x01 || p1 == 0x08 ? sw(0x9000) : sw(0x6A86);
    }

    /** Firmware frames: the first gives the image's length (4 bytes), the middle ones the image, the last ends it. */
    private byte[] firmware(int packageState, byte[] data) {
        if (packageState == 0x01) {
            image = new ByteArrayOutputStream();
            expectedLength = data.length == 4 ? ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF) : -1;
            return sw(0x9000);
        }
        if (image == null)
            return sw(0x6985);
        image.write(data, 0, data.length);
        if (packageState != 0x03)
            return sw(0x9000);
        String text = new String(image.toByteArray(), StandardCharsets.US_ASCII);
        boolean whole = expectedLength < 0 || expectedLength == image.size();
        image = null;
        if (!whole)
            return sw(0x6700);
        java.util.regex.Matcher version = java.util.regex.Pattern.compile("FW (\\S+)").matcher(text);
        if (version.find())
            firmwareVersion = version.group(1);
        return sw(0x9000);
    }

    private byte[] des(int mode, byte[] data) {
        try {
            byte[] k = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, k, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(k, "DESede"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    private static byte[] readFrame(InputStream in) throws IOException {
        int b;
        do {
            b = RfcommDevices.read(in);
            if (b == -1)
                return null;
        } while (b != 0xAA || RfcommDevices.read(in) != 0x55);
        int length = RfcommDevices.read(in) | (RfcommDevices.read(in) << 8);
        byte[] payload = new byte[length];
        for (int i = 0; i < length; i++)
            payload[i] = (byte) RfcommDevices.read(in);
        RfcommDevices.read(in);
        RfcommDevices.read(in);
        return payload;
    }

    static byte[] frame(byte[] payload) {
        int crc = crc(payload);
        return concat(new byte[]{(byte) 0xAA, 0x55, (byte) payload.length, (byte) (payload.length >> 8)}, payload,
                new byte[]{(byte) (crc >> 8), (byte) crc});
    }

    /** CRC-16, polynomial 0x8408 reflected, start 0xFFFF. */
    static int crc(byte[] data) {
        int crc = 0xFFFF;
        for (byte d : data) {
            crc ^= d & 0xFF;
            for (int i = 0; i < 8; i++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
        }
        return crc;
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    static String hex(byte[] data) {
        return Hex.encodeHexString(data, false);
    }

    static byte[] unhex(String hex) {
        byte[] res = new byte[hex.length() / 2];
        for (int i = 0; i < res.length; i++)
            res[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return res;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream res = new ByteArrayOutputStream();
        for (byte[] p : parts)
            res.write(p, 0, p.length);
        return res.toByteArray();
    }
}
