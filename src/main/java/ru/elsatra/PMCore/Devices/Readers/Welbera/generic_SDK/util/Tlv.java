package ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.util;

/** A TLV element of the reader's EMV data. */
public class Tlv extends com.welbera.sdk_api.Tlv {
    public Tlv(String tag, int length, String value) {
        super(tag, length, value);
    }
}
