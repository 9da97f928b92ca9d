/*
 * Reader kinds; SelectCardReaderManager builds an IcmpCardReader whichever is given.
 */
package ru.fenvavo.connectionreaders.activate.enums;

public enum ReaderType {
    ICMP_UPOS
}
