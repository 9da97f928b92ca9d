package com.welbera.keypos;

/** The reader's serial number, as text. */
public class GetDeviceSN extends Command {
    public GetDeviceSN() {
        cla = 0x7E;
        ins = 0x44;
        p1 = 0x02;
        p2 = 0x01;
        le = 0;
    }
}
