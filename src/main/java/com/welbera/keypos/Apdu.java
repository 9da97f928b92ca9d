package com.welbera.keypos;

/** Sends an APDU to the IC card in the reader; the card's reply comes back. */
public class Apdu extends Command {
    public Apdu(byte[] apdu) {
        cla = (byte) 0x80;
        ins = 0x1A;
        p1 = 0x00;
        p2 = 0x00;
        sendData = apdu;
        le = 0;
    }
}
