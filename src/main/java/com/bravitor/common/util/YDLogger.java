package com.bravitor.common.util;

import android.util.Log;

/**
 * SDK 内部日志
 */
public class YDLogger {

    private static final String TAG = "YD";

    private YDLogger() {
    }

    /**
     * Logs an SDK-internal message at debug level under the "YD" tag.
     */
    public static void self(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Logs where it was called from, as "trace: Class.method(File:line)".
     */
    public static void traceLogging() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // stack[0] is this method, stack[1] its caller.
        if (stack.length > 1) {
            Log.d(TAG, "trace: " + stack[1]);
        }
    }
}
