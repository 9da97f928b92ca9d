package ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.util;

/** The reader's two-key triple DES, as the command runner uses it. */
public class ThreeDes extends ru.elsatra.PMCore.Devices.Readers.Welbera.ThreeDes {
}
