package ru.elsatra.PMCore.Devices.Readers.Welbera.encrypt;

import android.util.Base64;

/** Base64 of bytes, without line breaks; null for null or undecodable input. */
public class BASE64 {

    public static byte[] base64Encode(byte[] data) {
        return data == null ? null : Base64.encode(data, Base64.NO_WRAP);
    }

    public static byte[] base64Decode(byte[] data) {
        try {
            return data == null ? null : Base64.decode(data, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
