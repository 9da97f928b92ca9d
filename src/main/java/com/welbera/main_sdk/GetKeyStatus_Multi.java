/*
 * Uses the same class and instruction as GetCardPin_Multi and differs only by its one-byte
 * keyIndex payload.
 */
package com.welbera.main_sdk;

import com.welbera.keypos.Command;

public class GetKeyStatus_Multi extends Command {
    public GetKeyStatus_Multi(byte keyIndex) {
        cla = (byte) 0x7e;
        ins = 0x15;
        p1 = 0x00;
        p2 = 0x00;
        sendData = new byte[] { keyIndex };
        le = 0;
    }
}
