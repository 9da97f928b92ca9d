package com.welbera.keypos;

/** The terminal country code, two bytes (0643). */
public class SetCountryCode extends Command {
    public SetCountryCode(byte[] code) {
        cla = 0x7E;
        ins = 0x44;
        p1 = 0x03;
        p2 = 0x02;
        sendData = code;
        le = -1;
    }
}
