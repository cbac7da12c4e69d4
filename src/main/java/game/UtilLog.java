/*
 * Static pass-throughs to android.util.Log at debug and error level only, with the tag and message
 * unchanged.
 */
package game;

import android.util.Log;

/**
 * The app's one log class: debug and error lines go to android.util.Log under the given tag.
 */
public class UtilLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
