package ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.util;

/** The mode bits of the transaction under way (P1 of its steps): encryption and what is accepted. */
public class TransData {
    public static int encryptedMode = 0;
}
