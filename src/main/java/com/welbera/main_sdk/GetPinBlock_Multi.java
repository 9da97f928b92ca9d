/*
 * Shares class 0x80 and instruction 0x18 with GetPin, but sets p1 to 0x01 and sends PinFormat then
 * KeyID as data.
 */
package com.welbera.main_sdk;

import com.welbera.keypos.Command;

public class GetPinBlock_Multi extends Command {

    public GetPinBlock_Multi(byte PinFormat, byte KeyID) {
        cla = (byte) 0x80;
        ins = (byte) 0x18;
        p1 = (byte) 0x01;
        p2 = 0x00;
        sendData = new byte[] { PinFormat, KeyID };
        le = 0;
    }

}
