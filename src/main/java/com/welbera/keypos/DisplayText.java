package com.welbera.keypos;

/** Shows a text on a line of the reader's screen. */
public class DisplayText extends Command {
    public DisplayText(byte line, byte[] text) {
        cla = (byte) 0x80;
        ins = 0x1C;
        p1 = line;
        p2 = 0x00;
        sendData = text;
        le = -1;
    }
}
