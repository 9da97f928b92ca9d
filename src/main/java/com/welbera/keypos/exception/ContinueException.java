package com.welbera.keypos.exception;

/** The reader has more to send (status 61 xx): the data so far and the length still to come. */
public class ContinueException extends Exception {
    private static final long serialVersionUID = 1L;

    private final byte[] data;

    public ContinueException(byte[] data, byte remaining) {
        this.data = data;
    }

    public byte[] getReceivedData() {
        return data;
    }
}
