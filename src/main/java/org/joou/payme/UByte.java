/*
 * Holds the value as a short that is checked at construction. Every valueOf makes new instances,
 * and equality, hashing, ordering and text all use that short.
 */
package org.joou.payme;

/**
 * An unsigned byte, 0 to 255, as the APDU helpers use it.
 */
public final class UByte extends Number implements Comparable<UByte> {
    private final short value;

    private UByte(int value) {
        // With int arguments, valueOf(256) and valueOf(-1) both throw NumberFormatException.
        if (value < 0 || value > 255)
            throw new NumberFormatException("Value is out of range : " + value);
        this.value = (short) value;
    }

    public static UByte valueOf(int value) {
        return new UByte(value);
    }

    /** The byte read as unsigned: (byte) 0xFF gives 255. */
    public static UByte valueOf(byte value) {
        return new UByte(value & 0xFF);
    }

    public static UByte[] valueOf(byte[] values) {
        // A null array throws NullPointerException; otherwise the result has one UByte per byte,
        // each read as unsigned.
        UByte[] res = new UByte[values.length];
        for (int i = 0; i < values.length; i++)
            res[i] = valueOf(values[i]);
        return res;
    }

    @Override
    public int intValue() {
        return value;
    }

    @Override
    public long longValue() {
        return value;
    }

    @Override
    public float floatValue() {
        return value;
    }

    @Override
    public double doubleValue() {
        return value;
    }

    @Override
    public int compareTo(UByte o) {
        // Compares numerically: 200 sorts after 7, whereas the signed byte (byte) 200 is -56 and
        // sorts before it.
        return Short.compare(value, o.value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UByte && ((UByte) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return Short.toString(value);
    }
}
