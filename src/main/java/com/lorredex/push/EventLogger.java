/*
 * Thin wrappers that pass each message straight to android.util.Log at the named level.
 */
package com.lorredex.push;

import android.util.Log;

public class EventLogger {
    public static final String TAG = "PushEvents";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * The throwable's stack trace is logged along with the message.
     */
    public static void e(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
