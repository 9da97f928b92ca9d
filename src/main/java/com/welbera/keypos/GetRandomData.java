package com.welbera.keypos;

/** length random bytes of the reader. */
public class GetRandomData extends Command {
    public GetRandomData(int length) {
        cla = (byte) 0x80;
        ins = 0x14;
        p1 = 0x00;
        p2 = 0x00;
        le = length;
    }
}
