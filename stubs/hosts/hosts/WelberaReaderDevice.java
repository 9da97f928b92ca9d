/*
 * Stand-in for the Vi218 / Welbera card reader, a device reached over RFCOMM: it answers the frames
 * the payment SDK and the reader SDK send (AA 55, length low byte first, APDU, CRC-16 with
 * polynomial 0x8408 and start 0xFFFF, MSB first), computing each answer from the request and its
 * own state: random and external authentication with the reader key, serial number, the 7E 41
 * transaction steps for the card presented (chip or magnetic stripe), wake-up, and firmware frames
 * (80 50) that set its firmware version. Status words: 90 00, 63 00 (authentication failed), 69 85
 * (frames out of order), 92 00 (no card), 6D 00 (unknown command).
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
    private final String serial;
    private final Random random = new Random();
    private volatile String firmwareVersion;
    private volatile Card card;
    private byte[] challenge;
    private int lastFirmwareFrame;
    private String newFirmware;
    /** The amount of the transaction under way, from step 0. */
    private String amount = "";

    public WelberaReaderDevice(String serial, String firmwareVersion) {
        this.serial = serial;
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
            byte[] reply = answer(apdu);
            out.write(frame(reply));
            out.flush();
        }
    }

    /** The reply to one APDU: data, then the status word. */
    byte[] answer(byte[] apdu) {
        int cla = apdu[0] & 0xFF, ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        byte[] data = apdu.length > 6 ? Arrays.copyOfRange(apdu, 6, 6 + (((apdu[4] & 0xFF) << 8) | (apdu[5] & 0xFF))) : new byte[0];
        if (cla == 0x80 && ins == 0x00)
            return sw(0x9000);
        if (cla == 0x80 && ins == 0x14) {
            challenge = new byte[16];
            random.nextBytes(challenge);
            return concat(challenge, sw(0x9000));
        }
        if (cla == 0x80 && ins == 0x13)
            return sw(challenge != null && Arrays.equals(des(Cipher.ENCRYPT_MODE, data), challenge) ? 0x9000 : 0x6300);
        if (cla == 0x7E && ins == 0x44)
            return concat(serial.getBytes(StandardCharsets.US_ASCII), sw(0x9000));
        if (cla == 0x7E && ins == 0x41)
            return transaction(p2, data);
        if (cla == 0x80 && ins == 0x50)
            return firmware(p1, data);
        return sw(0x6D00);
    }

    private byte[] transaction(int step, byte[] data) {
        Card shown = card;
        if (step == 0) {
            if (shown == null)
                return sw(0x9200);
            amount = hex(Arrays.copyOfRange(data, 1, 7));
            if (!shown.chip) {
                String track2 = shown.pan + "=2812";
                String masked = shown.pan.substring(0, 6) + "******" + shown.pan.substring(shown.pan.length() - 4);
                byte[] tracks = concat(new byte[]{0, (byte) track2.length(), 0}, track2.getBytes(StandardCharsets.US_ASCII));
                return concat(new byte[]{0x00, 0, 0, 0}, tracks, new byte[]{0x1A}, masked.getBytes(StandardCharsets.US_ASCII), sw(0x9000));
            }
            String tlv = "5A08" + shown.pan + "9F0206" + amount + "9F3403" + shown.cvm
                    + "9F2608" + String.format(Locale.US, "%016X", (shown.pan + amount).hashCode() & 0xFFFFFFFFL);
            byte[] ic = unhex(tlv);
            byte[] padded = Arrays.copyOf(ic, (ic.length + 7) / 8 * 8);
            return concat(new byte[]{0x01, 0x00, (byte) (ic.length >> 8), (byte) ic.length}, padded, sw(0x9000));
        }
        if (step == 1)
            return concat(new byte[]{0, 0}, unhex("9F2701809F360200" + String.format("%02X", amount.hashCode() & 0x7F)), sw(0x9000));
        // step 2: the host's answer for the card; the card completes the transaction with it
        return concat(new byte[]{0x00, 0x00, 0x00}, data, sw(0x9000));
    }

    private byte[] firmware(int packageState, byte[] data) {
        if (packageState == 0x01) {
            String text = new String(data, StandardCharsets.US_ASCII);
            newFirmware = text.startsWith("FW ") ? text.substring(3).trim() : null;
        } else if (lastFirmwareFrame != 0x01 && lastFirmwareFrame != 0x02) {
            lastFirmwareFrame = 0;
            return sw(0x6985);
        }
        lastFirmwareFrame = packageState;
        if (packageState == 0x03) {
            lastFirmwareFrame = 0;
            if (newFirmware != null)
                firmwareVersion = newFirmware;
        }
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
        StringBuilder sb = new StringBuilder();
        for (byte b : data)
            sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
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
