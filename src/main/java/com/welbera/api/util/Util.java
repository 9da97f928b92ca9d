package com.welbera.api.util;

import org.apache.commons.codec.binary.Hex;

import java.util.Locale;

/**
 * Byte and hex helpers of the SDK.
 */
public class Util {

    /** The ways the reader's data may be enciphered. */
    public enum EncryptedMode {
        NONE, ECB
    }

    /** Upper-case hex, two digits a byte. */
    public static String BytesToString(byte[] data) {
        return data == null ? "" : new String(Hex.encodeHex(data)).toUpperCase(Locale.ROOT);
    }

    /** The bytes of a hex string; spaces are skipped. */
    public static byte[] StringToBytes(String hex) {
        hex = hex.replace(" ", "");
        byte[] res = new byte[hex.length() / 2];
        for (int i = 0; i < res.length; i++)
            res[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return res;
    }

    /** a then b; a null a counts as empty. */
    public static byte[] concat(byte[] a, byte[] b) {
        if (a == null)
            return b;
        byte[] res = new byte[a.length + b.length];
        System.arraycopy(a, 0, res, 0, a.length);
        System.arraycopy(b, 0, res, a.length, b.length);
        return res;
    }

    /** length bytes from start. */
    public static byte[] subbytes(byte[] data, int start, int length) {
        byte[] res = new byte[length];
        System.arraycopy(data, start, res, 0, length);
        return res;
    }

    /** The unsigned 16-bit number of a high and a low byte. */
    public static int getInteger(byte high, byte low) {
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    public static byte getNumHigh(int n) {
        return (byte) (n >> 8);
    }

    public static byte getNumLow(int n) {
        return (byte) n;
    }
}
