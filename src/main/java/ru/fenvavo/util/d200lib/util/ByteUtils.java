package ru.fenvavo.util.d200lib.util;

public class ByteUtils {

	public static byte[] concat(byte[]... arrays) {
		int length = 0;
		for (byte[] a : arrays)
			length += a.length;
		byte[] res = new byte[length];
		int pos = 0;
		for (byte[] a : arrays) {
			System.arraycopy(a, 0, res, pos, a.length);
			pos += a.length;
		}
		return res;
	}

	/** The first n bytes. */
	public static byte[] copy(byte[] data, int n) {
		return ArrayUtils.copyOfRange(data, 0, n);
	}

	/** Four bytes, high byte first. */
	public static byte[] intToBytes(int value) {
		return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
	}

	/** Four bytes, low byte first. */
	public static byte[] intToBytesReversed(int value) {
		return new byte[]{(byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24)};
	}

	/** An int from up to four bytes, low byte first. */
	public static int bytesToIntReversed(byte[] data) {
		int res = 0;
		for (int i = data.length - 1; i >= 0; i--)
			res = (res << 8) | (data[i] & 0xFF);
		return res;
	}
}
