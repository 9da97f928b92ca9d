package com.welbera.keypos;

/** A step of the EMV transaction: P1 the mode bits, P2 the step, then its data. */
public class DebitForPurchase extends Command {
    public DebitForPurchase(int encryptedMode, byte step, byte[] data) {
        cla = 0x7E;
        ins = 0x41;
        p1 = (byte) encryptedMode;
        p2 = step;
        sendData = data;
        le = 0;
    }
}
