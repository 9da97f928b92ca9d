/*
 * Maps single-byte instruction codes to OPEN, READ, WRITE and CLOSE. getByCode throws
 * IllegalArgumentException for an unknown code, and its message prints the code cast to a char,
 * not as a number.
 */
package ru.fenvavo.util.d200lib.internal.impl.mastercall.enums;

public enum MasterCallInstruction {

    OPEN(0x01),
    READ(0x02),
    WRITE(0x03),
    CLOSE(0x04);

    private final byte code;

    MasterCallInstruction(int code) {
        this.code = (byte) code;
    }

    public byte getCode() {
        return code;
    }

    public static MasterCallInstruction getByCode(byte code) {
        for (MasterCallInstruction m : MasterCallInstruction.values()) {
            if (m.getCode() == code) {
                return m;
            }
        }
        throw new IllegalArgumentException("Instruction with code " + (char)code + " does not exist");
    }
}
