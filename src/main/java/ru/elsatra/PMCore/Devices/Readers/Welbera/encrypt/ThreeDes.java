package ru.elsatra.PMCore.Devices.Readers.Welbera.encrypt;

/** The reader's triple DES as an object: key first, then the data. */
public class ThreeDes extends ru.elsatra.PMCore.Devices.Readers.Welbera.ThreeDes {

    public byte[] encrypt(byte[] key, byte[] data) {
        return encryptMode(key, data);
    }

    public byte[] decrypt(byte[] key, byte[] data) {
        return decryptMode(key, data);
    }
}
