package com.welbera.keypos;

/** Whether an IC card is in the reader: one byte, 1 when it is. */
public class CheckICStatus extends Command {
    public CheckICStatus() {
        cla = (byte) 0x80;
        ins = 0x1B;
        p1 = 0x00;
        p2 = 0x00;
        le = 1;
    }
}
