package com.welbera.keypos;

/** The transaction currency code, two bytes (0643). */
public class SetCurrencyCode extends Command {
    public SetCurrencyCode(byte[] code) {
        cla = 0x7E;
        ins = 0x44;
        p1 = 0x03;
        p2 = 0x03;
        sendData = code;
        le = -1;
    }
}
