/*
 * Measures elapsed time per key with the monotonic elapsedRealtime clock, so changes to the wall
 * clock do not skew durations. One lock guards the shared map.
 */
package com.quatatec.plus.statistic.track;

import android.os.SystemClock;

import java.util.HashMap;

/**
 * Keyed stopwatches for module and page durations, in milliseconds.
 */
public final class DurationTracker {

    private static final HashMap<String, Long> START_TIMES = new HashMap<>();

    public static synchronized void start(String key) {
        // Starting the same key again overwrites the earlier start time.
        START_TIMES.put(key, SystemClock.elapsedRealtime());
    }

    /** Time since start(key), and the key is cleared; 0 when the key was never started. */
    public static synchronized long getDuration(String key) {
        // Removing the key makes each start good for one reading; a second getDuration for the
        // same key returns 0.
        Long start = START_TIMES.remove(key);
        return start == null ? 0L : SystemClock.elapsedRealtime() - start;
    }
}
