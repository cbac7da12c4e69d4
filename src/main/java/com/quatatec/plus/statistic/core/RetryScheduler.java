/*
 * Posts retry callbacks to a Handler on the main looper. schedule sets the limited flag for a
 * positive delay and clears it just before the callback runs. cancel removes every pending retry
 * at once.
 */
package com.quatatec.plus.statistic.core;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Delayed retries of the uuid request on the main looper. A positive delay (seconds) is a
 * rate-limit wait, during which UuidRequestState.isLimited is set; -1 is the polling interval.
 */
public final class RetryScheduler {

    private static final long POLL_MILLIS = 60000L;
    private static volatile RetryScheduler instance;

    /** Pending messages keep the handler alive; a new one is made when it is gone. */
    public volatile WeakReference<Handler> handlerRef;

    public interface RetryCallback {
        void onRetry();
    }

    public static RetryScheduler getInstance() {
        if (instance == null) {
            synchronized (RetryScheduler.class) {
                if (instance == null) {
                    instance = new RetryScheduler();
                }
            }
        }
        return instance;
    }

    private synchronized Handler handler() {
        Handler handler = handlerRef == null ? null : handlerRef.get();
        if (handler == null) {
            // The main looper always exists, so a handler made from any thread still runs retries
            // on the main thread.
            handler = new Handler(Looper.getMainLooper());
            handlerRef = new WeakReference<>(handler);
        }
        return handler;
    }

    public void schedule(final RetryCallback callback, int seconds) {
        // For example, 30 sets limited and retries after 30,000 ms. 0 or -1 wait POLL_MILLIS,
        // 60,000 ms, and leave the flag as it is.
        final boolean limit = seconds > 0;
        if (limit) {
            UuidRequestState.setLimited(true);
        }
        handler().postDelayed(() -> {
            if (limit) {
                UuidRequestState.setLimited(false);
            }
            callback.onRetry();
        }, limit ? seconds * 1000L : POLL_MILLIS);
    }

    public void cancel() {
        // A null token removes every callback and message of this handler, not just those from one
        // schedule call.
        handler().removeCallbacksAndMessages(null);
    }
}
