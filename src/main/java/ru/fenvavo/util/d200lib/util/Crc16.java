/*
 * Computes a 16-bit checksum byte by byte, starting from 0xFFFF and mixing in each byte with a
 * byte swap, shifts and XORs. calculateAsBytes returns it as two bytes taken from the end of
 * ByteUtils.intToBytes, last byte first.
 */
package ru.fenvavo.util.d200lib.util;

public class Crc16 {

    private static final int INITIAL_VALUE = 0xFFFF;

    public static int calculate(byte[] buffer) {
        int crc = INITIAL_VALUE;

        for (byte aBuffer : buffer) {
            crc = ((crc << 8) | (crc >>> 8)) & 0x00FFFF;
            crc = crc ^ (aBuffer & 0x00FF);
            crc = crc ^ (0x000F & (crc & 0x00FF) >> 4);
            crc = crc ^ ((crc << 12) & 0x00FFFF);
            crc = crc ^ (((crc & 0x00FF) << 5) & 0x00FFFF);
        }
        crc &= 0xFFFF;

        return crc;
    }

    public static byte[] calculateAsBytes(byte[] data) {
        byte[] res = ByteUtils.intToBytes(calculate(data));
        byte[] result = new byte[2];
        result[0] = res[3];
        result[1] = res[2];
        return result;
    }
}
