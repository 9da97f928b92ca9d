package ru.fenvavo.cardreaderlib.parser.readerinfo;

/** A reader's version and serial number, taken from the state object its SDK reports. */
public abstract class ReaderInfo {
    protected String readerVersion;
    protected String serialNumber;

    public abstract String createReaderVersion(Object state);

    public abstract String createSerialNumber(Object state);
}
