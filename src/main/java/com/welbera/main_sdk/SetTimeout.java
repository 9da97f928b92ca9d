/*
 * Builds a command with class 0x7e, instruction 0x16 and zero parameters. The data is two bytes:
 * the high part of time, then the low part, from Util.getNumHigh and Util.getNumLow.
 */
package com.welbera.main_sdk;

import com.welbera.api.util.Util;
import com.welbera.keypos.Command;

public class SetTimeout extends Command {

    public SetTimeout(int time) {

        cla = (byte) 0x7e;
        ins = (byte) 0x16;
        p1 = 0x00;
        p2 = 0x00;
        sendData = new byte[] { Util.getNumHigh(time), Util.getNumLow(time) };
        le = 0;
    }
}
