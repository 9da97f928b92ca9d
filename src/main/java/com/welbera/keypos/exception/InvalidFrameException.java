package com.welbera.keypos.exception;

/** The reply does not have the length the command expects. */
public class InvalidFrameException extends MyCommandException {
    private static final long serialVersionUID = 1L;

    public static final int FRAME_INVALID = -1;

    public InvalidFrameException() {
        super(FRAME_INVALID);
    }
}
