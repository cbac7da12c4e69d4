/*
 * Formats times as text in the device's default time zone, using the US locale so digits stay
 * ASCII whatever the user's language.
 */
package com.quatatec.plus.statistic.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化
 */
public final class TimeUtils {

    /** Event and upload time, e.g. "2024-05-01 12:30:05". */
    public static String formatTime(long millis) {
        // A new SimpleDateFormat on each call, so calls from different threads share no formatter
        // state.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    /** Today's date, e.g. "2024-05-01". */
    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
