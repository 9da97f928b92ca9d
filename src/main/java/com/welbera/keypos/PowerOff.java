package com.welbera.keypos;

/** Powers the IC card off. */
public class PowerOff extends Command {
    public PowerOff() {
        cla = (byte) 0x80;
        ins = 0x1F;
        p1 = 0x00;
        p2 = 0x00;
        le = -1;
    }
}
