/*
 * Holds one tag-length-value element unchanged; the length is kept as given and is not checked
 * against the hex value.
 */
package com.welbera.sdk_api;

/** One tag-length-value element, tag and value as hex. */
public class Tlv {
    private final String tag;
    private final int length;
    private final String value;

    public Tlv(String tag, int length, String value) {
        this.tag = tag;
        this.length = length;
        this.value = value;
    }

    public String getTag() {
        return tag;
    }

    public int getLength() {
        return length;
    }

    public String getValue() {
        return value;
    }
}
