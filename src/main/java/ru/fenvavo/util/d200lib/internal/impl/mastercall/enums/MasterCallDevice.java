/*
 * Maps single-byte device codes to named devices. getByCode scans the constants in declaration
 * order and returns UNKNOWN for any code without a match, so the lookup never throws.
 */
package ru.fenvavo.util.d200lib.internal.impl.mastercall.enums;

public enum MasterCallDevice {
    UNKNOWN (0x00),
    PRINTER (0x03),
    LAN (0x19),
    BEEPER (0x20),
    REBOOT (0x29);

    private final byte code;

    MasterCallDevice(int code) {
        this.code = (byte) code;
    }

    public byte getCode() {
        return code;
    }

    public static MasterCallDevice getByCode(byte code) {
        for (MasterCallDevice m : MasterCallDevice.values()) {
            if (m.getCode() == code) {
                return m;
            }
        }
        return UNKNOWN;
    }
}
