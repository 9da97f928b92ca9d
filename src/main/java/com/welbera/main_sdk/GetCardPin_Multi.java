/*
 * Builds a command with class 0x7e, instruction 0x15, zero parameters and no data payload.
 */
package com.welbera.main_sdk;

import com.welbera.keypos.Command;

public class GetCardPin_Multi extends Command {
    public GetCardPin_Multi() {
        cla = (byte) 0x7e;
        ins = 0x15;
        p1 = 0x00;
        p2 = 0x00;
        sendData = null;
        le = 0;
    }
}
