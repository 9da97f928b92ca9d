package ru.elsatra.PMCore.Devices.Readers.Welbera.encrypt;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public abstract class DigitalSignature {

    /**
     * Lowercase hex digits, indexed by nibble value 0 to 15.
     */
    private static char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public abstract byte[] encrypt(byte[] data);

    public byte[] encrypt(String data){
        if(data == null) {
            return null;
        }
        else {
            // String.getBytes uses the platform default charset, so the same text can produce
            // different digests where that default differs.
            return encrypt(data.getBytes());
        }
    }

    public abstract String encryptToHexString(byte[] data);

    public String encryptToHexString(String data){
        if(data == null) {
            return null;
        }
        else {
            return encryptToHexString(data.getBytes());
        }
    }

    protected byte[] encrypt(byte[] data, String algorithm) {
        byte[] retData = null;
        try {
            if(data == null) {
                return retData;
            }
            // An unknown algorithm name throws here. The catch prints the stack trace and the
            // method returns null.
            MessageDigest mdTemp = MessageDigest.getInstance(algorithm);
            mdTemp.update(data);
            retData = mdTemp.digest();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retData;
    }

    protected String encryptToHexString(byte[] data, String algorithm) {
        byte[] retData = encrypt(data, algorithm);
        return retData == null ? null : toHexString(retData);
    }

    public abstract byte[] encryptFile(String dataUrl);

    protected byte[] encryptFile(String dataUrl, String algorithm) {
        if(dataUrl == null) {
            return null;
        }
        try {
            // Reads and hashes one byte at a time. Any I/O or algorithm failure prints "error" and
            // returns null.
            InputStream fis = new FileInputStream(dataUrl);
            MessageDigest md5 = MessageDigest.getInstance(algorithm);
            int input;
            while((input = fis.read()) != -1) {
                md5.update((byte)input);
            }
            fis.close();
            return md5.digest();
        } catch (Exception e) {
            System.out.println("error");
            return null;
        }
    }

    public abstract String encryptFileToHexString(String dataUrl);

    protected String encryptFileToHexString(String dataUrl, String algorithm) {
        byte[] retData = encryptFile(dataUrl, algorithm);
        return retData == null ? null : toHexString(retData);
    }

    /**
     * Turns each byte into two characters, high nibble first. For byte 0xA5 (-91) the value is
     * sign-extended to 0xFFFFFFA5, so >>> 4 gives 0x0FFFFFFA and the & 0x0F mask reduces it to
     * 0xA, which gives "a5".
     */
    private static String toHexString(byte[] b) {
        char[] buf = new char[b.length * 2];
        int i = 0;
        for (int m = 0, n = b.length; m < n; ++m) {
            byte bb = b[m];
            buf[i++] = hexChars[bb >>> 4 & 0x0F];
            buf[i++] = hexChars[bb & 0x0F];
        }
        return new String(buf);
    }
}
