package com.welbera.keypos;

/** Wakes the reader before a command; it answers 90 00. */
public class WakeDevice extends Command {
    public WakeDevice() {
        this.cla = (byte) 0x80;
        this.ins = (byte) 0x00;
        this.p1 = 0x00;
        this.p2 = 0x00;
        this.le = -1;
    }
}
