package ru.fenvavo.util.d200lib.enums;

/** Control bytes of the terminal's serial protocol. */
public enum D200SpecialSymbol {
	STX(0x02),
	ETX(0x03),
	ACK(0x06),
	NAK(0x15),
	NEW_PROTOCOL_MARK(0x23);

	private final byte code;

	D200SpecialSymbol(int code) {
		this.code = (byte) code;
	}

	public byte getCode() {
		return code;
	}
}
