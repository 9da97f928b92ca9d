/*
 * Turns bytes into uppercase hex, two digits per byte, e.g. {0x0A, (byte) 0xFF} gives "0AFF"; an
 * empty array gives "".
 */
package ru.fenvavo.util.d200lib.util;

public class StringUtils {

	public static String byteArrayToHexString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format("%02X", b));
		return sb.toString();
	}
}
