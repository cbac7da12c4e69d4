/*
 * Saves each event to the event table under the url tag of its stream, then posts a message to
 * sendMessageThread so the upload runs off the caller's thread. The insert comes before the post,
 * so a row already exists when its message is posted. flush posts message 3 for each stream and
 * then a single message 4 on the batch tag.
 */
package com.quatatec.plus.statistic.e;

import android.text.TextUtils;

import com.quatatec.plus.statistic.bean.XNEventBean;
import com.quatatec.plus.statistic.core.ConfigManager;
import com.quatatec.plus.statistic.db.bean.XNDBEventBean;
import com.quatatec.plus.statistic.db.database.XNDBEventDatabase;
import com.quatatec.plus.statistic.observer.XNInitCallBack;
import com.quatatec.plus.statistic.timer.TimerManager;
import com.quatatec.plus.statistic.util.Logger;

import java.util.List;

/**
 * Stores events and hands them to the uploader thread. Rows carry the url tag of their stream:
 * real-time rows go at once (message 1), the others wait for a batch (message 0) or a flush
 * (message 3 per stream, then 4). Also keeps the init callbacks waiting for init.
 */
public final class EventReporter {

    public static final String REALTIME_URL = "https://realtime-probe.example/realtime";
    public static final String BATCH_URL = "https://batch-probe.example/batch";

    public static volatile EventReporter instance;

    /**
     * Holds the init callbacks; no method in this class reads or calls them.
     */
    public volatile List<XNInitCallBack> callBacks;
    public final SendMessageThread sendMessageThread = new SendMessageThread("XNSendMessageThread");

    public static EventReporter getInstance() {
        if (instance == null) {
            synchronized (EventReporter.class) {
                if (instance == null) {
                    instance = new EventReporter();
                }
            }
        }
        return instance;
    }

    /** Real-time when asked, or for events of type "real_time". */
    public void report(boolean realTime, String eventJson, XNEventBean eventBean) {
        if (TextUtils.isEmpty(eventJson)) {
            return;
        }
        // For example, report(false, json, bean) with event type "real_time" is stored under the
        // real-time tag and posted with message 1, while the same call with type "click" is stored
        // under the batch tag and posted with message 0.
        boolean now = realTime || (eventBean != null && "real_time".equals(eventBean.getEvent_type()));
        String tag = now ? REALTIME_URL : BATCH_URL;
        try {
            // Before ConfigManager has an application, getInstance returns null and the
            // NullPointerException is caught below, so the event is dropped and nothing is posted.
            XNDBEventDatabase.getInstance().getXNEventsDao().insert(new XNDBEventBean(0L, eventJson, tag));
        } catch (Exception e) {
            Logger.error("\u4e8b\u4ef6\u5165\u5e93\u5931\u8d25:" + e);
            // Returning skips the post, because without a stored row there is nothing for the
            // uploader to send.
            return;
        }
        // The third argument is 0 in every post made by this class.
        sendMessageThread.postMessage(tag, now ? 1 : 0, 0);
        // The periodic flush runs only after init, which follows the user's consent.
        if (ConfigManager.getInstance().getConfigInfo().initialized) {
            TimerManager.getInstance().startHeartbeatTimer();
        }
    }

    /** A state message of the SDK, written to the log. */
    public void report(boolean realTime, String message) {
        // The realTime flag is ignored; nothing is stored or uploaded.
        Logger.warn(message);
    }

    /** Relabels both streams and sends every stored row. */
    public void flush(String reason) {
        // reason only goes into the debug log and does not change what is sent.
        Logger.debug("\u4e0a\u62a5\u6570\u636e\u5e93\u4e2d\u6240\u6709\u4e8b\u4ef6\uff1a" + reason);
        sendMessageThread.postMessage(REALTIME_URL, 3, 0);
        sendMessageThread.postMessage(BATCH_URL, 3, 0);
        sendMessageThread.postMessage(BATCH_URL, 4, 0);
    }
}
