package com.welbera.keypos;

/** Which keys are loaded: one byte of flags. */
public class GetKeyStatus extends Command {
    public GetKeyStatus() {
        cla = (byte) 0x80;
        ins = 0x1D;
        p1 = 0x00;
        p2 = 0x00;
        le = 1;
    }
}
