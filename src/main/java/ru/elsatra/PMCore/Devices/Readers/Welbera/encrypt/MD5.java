/*
 * Binds the DigitalSignature helpers to the "MD5" MessageDigest algorithm, so each public method
 * forwards its input together with that name.
 */
package ru.elsatra.PMCore.Devices.Readers.Welbera.encrypt;

public class MD5 extends DigitalSignature {

    private static final String ALGORITHM = "MD5";

    public byte[] encrypt(byte[] data) {
        return encrypt(data, ALGORITHM);
    }

    public String encryptToHexString(byte[] data) {
        return encryptToHexString(data, ALGORITHM);
    }

    public byte[] encryptFile(String dataUrl) {
        return encryptFile(dataUrl, ALGORITHM);
    }

    public String encryptFileToHexString(String dataUrl) {
        return encryptFileToHexString(dataUrl, ALGORITHM);
    }
}
