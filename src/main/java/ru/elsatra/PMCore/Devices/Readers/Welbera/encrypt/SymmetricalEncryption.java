/*
 * Declares abstract string-keyed encrypt and decrypt operations, plus byte-array overloads that
 * throw IllegalArgumentException for a null key or source, then for an empty one.
 */
package ru.elsatra.PMCore.Devices.Readers.Welbera.encrypt;

public abstract class SymmetricalEncryption {
	public abstract byte[] encrypt(String price, String key);

	public byte[] encrypt(byte[] keybyte, byte[] src) {
		if (keybyte == null || src == null) {
			throw new IllegalArgumentException("Argument must be not null");
		}
		if (keybyte.length == 0 || src.length == 0) {
			throw new IllegalArgumentException("Argument must be not empty");
		}
		return null;
	}

	public abstract byte[] decrypt(String securityCode, String key);

	/**
	 * Same checks as encrypt, with null tested before length so a null array never reaches the
	 * length test.
	 */
	public byte[] decrypt(byte[] keybyte, byte[] src) {
		if (keybyte == null || src == null) {
			throw new IllegalArgumentException("Argument must be not null");
		}
		if (keybyte.length == 0 || src.length == 0) {
			throw new IllegalArgumentException("Argument must be not empty");
		}

		return null;
	}

}
