package com.welbera.keypos;

/** A security code the cardholder types on the reader, enciphered; P1 the time allowed in seconds. */
public class GetSafeCode extends Command {
    public GetSafeCode(byte timeout) {
        cla = (byte) 0x80;
        ins = 0x1E;
        p1 = timeout;
        p2 = 0x00;
        le = 0;
    }
}
