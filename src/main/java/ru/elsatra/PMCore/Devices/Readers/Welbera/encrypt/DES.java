package ru.elsatra.PMCore.Devices.Readers.Welbera.encrypt;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Single DES in ECB mode without padding, data first, then the 8-byte key; null when they can't be used. */
public class DES {

    public static byte[] encrypt(byte[] data, byte[] key) {
        return run(Cipher.ENCRYPT_MODE, data, key);
    }

    public static byte[] decrypt(byte[] data, byte[] key) {
        return run(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] run(int mode, byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "DES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
