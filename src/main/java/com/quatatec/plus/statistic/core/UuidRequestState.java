/*
 * Two process-wide volatile flags: init and RetryScheduler set them, and the uuid flow reads them.
 * log prints both flags next to a message for debugging.
 */
package com.quatatec.plus.statistic.core;

import com.quatatec.plus.statistic.util.Logger;

/**
 * State of the uuid request: a request under way, and a rate-limit retry waiting.
 */
public final class UuidRequestState {

    public static volatile boolean isLimited;
    public static volatile boolean isRequesting;

    public static void setLimited(boolean limited) {
        isLimited = limited;
    }

    public static void setRequesting(boolean requesting) {
        isRequesting = requesting;
    }

    public static void log(String msg) {
        // Each flag is read once while the message is built, so the printed pair may mix values
        // from before and after a concurrent change.
        Logger.debug("uuid\u8bf7\u6c42\u72b6\u6001\uff1a" + msg + " limited=" + isLimited + " requesting=" + isRequesting);
    }
}
