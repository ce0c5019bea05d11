/*
 * Thin static wrappers that pass the tag and message straight to android.util.Log at debug, info
 * and error priority; no filtering or formatting happens here.
 */
package com.calmefen.api.utils;

import android.util.Log;

/**
 * The SDK's log, written to the platform log.
 */
public final class MobiLog {

    private MobiLog() {}

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
