package com.welbera.keypos;

/** The reader's firmware version, as text. */
public class GetDeviceFirmwareVersion extends Command {
    public GetDeviceFirmwareVersion() {
        cla = 0x7E;
        ins = 0x44;
        p1 = 0x02;
        p2 = 0x03;
        le = 0;
    }
}
