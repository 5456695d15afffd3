/*
 * Static wrappers around android.util.Log that write info, warning and error messages under the
 * SousVide tag; the error message also carries its throwable's stack trace.
 */
package com.syrodex.sousvide;

import android.util.Log;

/**
 * Logs under one tag. Safe from any thread.
 */
public class Logger {

    private static final String TAG = "SousVide";

    public static void logInfo(String message) {
        Log.i(TAG, message);
    }

    public static void logWarning(String message) {
        Log.w(TAG, message);
    }

    public static void logError(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
