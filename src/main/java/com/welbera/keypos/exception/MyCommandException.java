package com.welbera.keypos.exception;

/** The reader refused a command: the status word it answered, such as 0x6A80. */
public class MyCommandException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public MyCommandException(int errorCode) {
        super("status 0x" + Integer.toHexString(errorCode));
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
