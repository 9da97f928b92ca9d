/*
 * Builds a command with class 0x7e and instruction 0x16, the same as SetTimeout, but with p2 set
 * to 0x01 and no data.
 */
package com.welbera.main_sdk;

import com.welbera.keypos.Command;

public class InitDevice extends Command {

    public InitDevice() {
        cla = (byte) 0x7e;
        ins = (byte) 0x16;
        p1 = 0x00;
        p2 = 0x01;
        sendData = null;
        le = 0;
    }
}
