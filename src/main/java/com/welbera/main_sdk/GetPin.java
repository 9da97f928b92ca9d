/*
 * Builds a command with class 0x80 and instruction 0x18. p2 comes from the caller, and the data is
 * the fixed pair 0x21, 0x00.
 */
package com.welbera.main_sdk;

import com.welbera.keypos.Command;

public class GetPin extends Command {
    public GetPin(byte p2) {
        cla = (byte) 0x80;
        ins = 0x18;
        p1 = 0x00;
        this.p2 = p2;
        sendData = new byte[] { 0x21, 0x00 };
        le = 0;
    }
}
