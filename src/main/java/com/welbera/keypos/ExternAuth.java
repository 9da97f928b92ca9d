package com.welbera.keypos;

/** External authentication: the reader's random, deciphered with the key. */
public class ExternAuth extends Command {
    public ExternAuth(byte[] data) {
        cla = (byte) 0x80;
        ins = 0x13;
        p1 = 0x00;
        p2 = 0x00;
        sendData = data;
        le = -1;
    }
}
