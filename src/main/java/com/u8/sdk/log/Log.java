/*
 * Static pass-throughs to android.util.Log at debug, warning and error level, with the tag and
 * message unchanged.
 */
package com.u8.sdk.log;

/**
 * The SDK's log, written to logcat.
 */
public class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
