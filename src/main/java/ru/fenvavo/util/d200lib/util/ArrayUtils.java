package ru.fenvavo.util.d200lib.util;

import java.nio.charset.Charset;
import java.util.Arrays;

public class ArrayUtils {

	public static byte[] copyOfRange(byte[] data, int from, int to) {
		return Arrays.copyOfRange(data, from, to);
	}

	/** The terminal's texts are in code page 866: the same text in windows-1251. */
	public static byte[] fromCp866ToWin1251(byte[] data) {
		return new String(data, Charset.forName("IBM866")).getBytes(Charset.forName("windows-1251"));
	}
}
