package com.welbera.keypos;

/** Powers the IC card on; its ATR comes back. */
public class PowerOn extends Command {
    public PowerOn() {
        cla = (byte) 0x80;
        ins = 0x1F;
        p1 = 0x01;
        p2 = 0x00;
        le = 0;
    }
}
