/*
 * Builds a command with class 0x7e and instruction 0x41, with fastContact in p1, TranFlag in p2
 * and transData as the data.
 */
package com.welbera.main_sdk;

import com.welbera.keypos.Command;

public class TranStep1 extends Command {

    public TranStep1(byte fastContact, byte TranFlag, byte[] transData) {
        cla = (byte) 0x7e;
        ins = (byte) 0x41;
        p1 = fastContact;
        p2 = TranFlag;
        sendData = transData;
        le = 0;
    }
}
