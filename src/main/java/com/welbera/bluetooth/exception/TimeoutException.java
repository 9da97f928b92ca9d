/*
 * Signals a receive timeout by fixing the error code to BLUETOOTH_IS_TIMEOUT.
 */
package com.welbera.bluetooth.exception;

public class TimeoutException extends CommException {
    private static final long serialVersionUID = 1L;

    public TimeoutException() {
        super(CommException.BLUETOOTH_IS_TIMEOUT);
    }
}
