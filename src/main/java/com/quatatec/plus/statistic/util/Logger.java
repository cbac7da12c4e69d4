/*
 * Writes SDK messages to logcat under the tag XNPlus at four levels. Each call checks the current
 * ConfigInfo again, so turning the switch on or off takes effect at once.
 */
package com.quatatec.plus.statistic.util;

import android.util.Log;

import com.quatatec.plus.statistic.core.ConfigInfo;
import com.quatatec.plus.statistic.core.ConfigManager;

/**
 * SDK log output. Lines are written only while the log switch of ConfigInfo is on.
 */
public final class Logger {

    private static final String TAG = "XNPlus";

    private static boolean enabled() {
        ConfigInfo configInfo = ConfigManager.getInstance().getConfigInfo();
        // A missing ConfigInfo counts as off, so messages logged before the config exists are
        // dropped.
        return configInfo != null && configInfo.logEnabled;
    }

    public static void error(String msg) {
        if (enabled()) {
            // String.valueOf prints a null message as "null".
            Log.e(TAG, String.valueOf(msg));
        }
    }

    public static void warn(String msg) {
        if (enabled()) {
            Log.w(TAG, String.valueOf(msg));
        }
    }

    public static void info(String msg) {
        if (enabled()) {
            Log.i(TAG, String.valueOf(msg));
        }
    }

    public static void debug(String msg) {
        if (enabled()) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    /**
     * Same as debug.
     */
    public static void log(String msg) {
        debug(msg);
    }
}
