/*
 * Builds the command 7E 44 03 01, whose data bytes are the serial number given.
 */
package com.welbera.keypos;

/** The reader's serial number. */
public class SetDeviceSN extends Command {
    public SetDeviceSN(byte[] serial) {
        cla = 0x7E;
        ins = 0x44;
        p1 = 0x03;
        p2 = 0x01;
        sendData = serial;
        le = -1;
    }
}
