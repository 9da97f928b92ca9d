package com.welbera.api.util;

import android.util.Log;

/**
 * The SDK's log: a tagged logger that can be switched off, and a static log with the caller's place.
 */
public class LogUtil {
    private final String tag;
    private final boolean enabled;

    public LogUtil(String tag, boolean enabled) {
        this.tag = tag;
        this.enabled = enabled;
    }

    public void i(String message) {
        if (enabled)
            Log.i(tag, message);
    }

    /** Logs the message with the method that called: stack[2] of the trace it is given. */
    public static void logWithInfo(String message, String extra, StackTraceElement[] stack) {
        StackTraceElement caller = stack.length > 2 ? stack[2] : null;
        Log.i(caller == null ? "welbera" : caller.getClassName(),
                (caller == null ? "" : caller.getMethodName() + ":" + caller.getLineNumber() + " ") + message + extra);
    }
}
