package ru.elsatra.PMCore.Devices.Readers;

/** The reader models; the ordinal is the model id the payment server gets. */
public enum Readers {
    Vi218
}
