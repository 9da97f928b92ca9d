/*
 * Builds a command with class 0x7e and instruction 0x44. p1 comes from the caller, tranTimes goes
 * in p2, and atmoParamConfig is used as the data.
 */
package com.welbera.main_sdk;

import com.welbera.keypos.Command;

public class SetAppParameters extends Command {

    public SetAppParameters(byte p1, byte tranTimes, byte[] atmoParamConfig) {
        cla = (byte) 0x7e;
        ins = 0x44;
        this.p1 = p1;
        this.p2 = tranTimes;
        sendData = atmoParamConfig;
        le = 0;
    }
}
