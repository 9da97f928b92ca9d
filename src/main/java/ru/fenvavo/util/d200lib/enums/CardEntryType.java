package ru.fenvavo.util.d200lib.enums;

/** How the card was read: the low four bits of the transaction flags. */
public enum CardEntryType {
	MAGNETIC_STRIPE(1), CHIP(2), CONTACTLESS(3), MANUAL(4);

	private final int code;

	CardEntryType(int code) {
		this.code = code;
	}

	public static CardEntryType getFromFlags(int flags) {
		for (CardEntryType type : values())
			if (type.code == (flags & 0x0F))
				return type;
		throw new IllegalArgumentException("Unknown card entry in flags " + Integer.toHexString(flags));
	}
}
