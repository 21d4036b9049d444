/*
 * Holds one log tag constant; ReferrerCallback tags its debug log with it.
 */
package com.lorredex.push;

public class PushLogger {
    public static final String TAG = "PushClient";
}
