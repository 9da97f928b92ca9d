package com.welbera.keypos;

/** The reader's name, as text. */
public class GetDeviceName extends Command {
    public GetDeviceName() {
        cla = 0x7E;
        ins = 0x44;
        p1 = 0x02;
        p2 = 0x02;
        le = 0;
    }
}
