/*
 * Exercises the upload thread's batching, flush and retry rules through the public event API. The
 * collector's queued replies decide whether an upload succeeds, and rows() shows what stays in the
 * event table. Ordinary events wait until 30 rows are stored, real-time events upload at once, and
 * rows leave only on a code 0 reply. drain() runs after each upload, so the thread's database work
 * is done before rows are counted.
 */
package com.quatatec.plus.statistic.e;

import static com.quatatec.plus.statistic.StatCollector.drain;
import static com.quatatec.plus.statistic.StatCollector.rows;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quatatec.plus.statistic.StatCollector;
import com.quatatec.plus.statistic.plus.ProjectXNPlusAPI;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SendMessageThreadTest {

    private StatCollector collector;
    private final ProjectXNPlusAPI api = ProjectXNPlusAPI.getInstance();

    @Before
    public void setUp() throws Exception {
        collector = new StatCollector();
        collector.startSdk(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        collector.close();
    }

    @Test
    public void ordinaryEventsWaitForABatchOfThirty() throws Exception {
        for (int i = 0; i < 29; i++) {
            // Twenty-nine custom events stay stored; drain makes sure all of them were written
            // before the check.
            api.onCustom("batch" + i, null);
        }
        drain();
        assertNull(collector.bodies.poll(300, MILLISECONDS));
        assertEquals(29, rows());

        // The thirtieth event triggers one upload carrying all 30 rows, and the default success
        // reply removes them.
        api.onCustom("batch29", null);
        assertEquals(30, collector.nextJson().getJSONArray("events").length());
        drain();
        assertEquals(0, rows());
    }

    @Test
    public void flushSendsEveryRowAndRowsLeaveOnlyOnSuccess() throws Exception {
        api.onCustom("one", null);
        api.onRealTime("two", null);
        // Two failing code 1 replies: one for the immediate real-time upload and one for the flush
        // that follows, so both rows stay.
        collector.replies.add("{\"code\":1}");
        collector.replies.add("{\"code\":1}");
        // Only the real-time event goes out at once; the custom event waits in the table.
        assertEquals("two", collector.nextJson().getJSONArray("events").getJSONObject(0).getString("event_code"));
        drain();
        assertEquals(2, rows());

        EventReporter.getInstance().flush("test");
        JSONObject upload = collector.nextJson();
        assertEquals(2, upload.getJSONArray("events").length());
        drain();
        assertEquals(2, rows());

        // The reply queue is empty now, so the default code 0 reply succeeds and both rows are
        // deleted.
        EventReporter.getInstance().flush("test");
        assertEquals(2, collector.nextJson().getJSONArray("events").length());
        drain();
        assertEquals(0, rows());
    }

    @Test
    public void failedUploadIsRetriedOnceAfterThreeSeconds() throws Exception {
        // Two 500 replies: one for the first upload and one for its single retry.
        collector.replies.add("{\"code\":500}");
        collector.replies.add("{\"code\":500}");
        api.onRealTime("rt", null);
        collector.nextJson();
        drain();
        // At 2.9 seconds after the failure there is no retry yet; the extra 100 ms reaches three
        // seconds, and the retry goes out.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2900));
        assertNull(collector.bodies.poll(300, MILLISECONDS));

        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        assertEquals("rt", collector.nextJson().getJSONArray("events").getJSONObject(0).getString("event_code"));
        drain();
        // The retry also failed, yet nothing is sent in the next ten seconds and the row remains,
        // so a failed upload is retried only once.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        assertNull(collector.bodies.poll(300, MILLISECONDS));
        assertEquals(1, rows());

        // A failed flush is retried from the rows that it read.
        collector.replies.add("{\"code\":500}");
        EventReporter.getInstance().flush("test");
        collector.nextJson();
        drain();
        // The retry gets the default success reply, so the row finally leaves the table.
        ShadowSystemClock.advanceBy(Duration.ofMillis(3000));
        assertEquals("rt", collector.nextJson().getJSONArray("events").getJSONObject(0).getString("event_code"));
        drain();
        assertEquals(0, rows());
    }
}
