/*
 * Signals a busy link by fixing the error code to BLUETOOTH_STATE_BUSY.
 */
package com.welbera.bluetooth.exception;

public class StateException extends CommException {
    private static final long serialVersionUID = 1L;

    public StateException() {
        super(CommException.BLUETOOTH_STATE_BUSY);
    }
}
