package com.welbera.keypos;

/** Puts the reader's settings back to their defaults. */
public class ResetToDefaults extends Command {
    public ResetToDefaults() {
        cla = (byte) 0x80;
        ins = 0x20;
        p1 = 0x00;
        p2 = 0x00;
        le = -1;
    }
}
