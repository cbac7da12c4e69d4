/*
 * Runs UuidFetchTask directly against the collector, with every request redirected there, and
 * checks both the stored ids and the rate-limit retry. On a success reply the ids are read through
 * ProjectXNPlusAPI and LocalIdStore. On a 429 the UuidRequestState flags are set and one retry is
 * scheduled on the main looper, which the test moves forward by hand with ShadowLooper.
 */
package com.quatatec.plus.statistic.core;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quatatec.plus.statistic.StatCollector;
import com.quatatec.plus.statistic.plus.ProjectXNPlusAPI;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UuidFetchTaskTest {

    private StatCollector collector;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        collector = new StatCollector();
        collector.startSdk(app);
        collector.takeAllRequests();
    }

    @After
    public void tearDown() {
        collector.close();
    }

    @Test
    public void uuidReplyIsStoredAndReadBack() throws Exception {
        // Queued before run, so the first request receives this reply; its three ids must come
        // back from getUuid, getSmDeviceId and getXNDeviceId.
        collector.replies.add("{\"code\":0,\"data\":{\"uuid\":\"U-1\",\"smDeviceId\":\"SM-1\",\"localDeviceId\":\"L-1\"}}");
        new UuidFetchTask().run();
        JSONObject request = new JSONObject(collector.bodies.poll(10, SECONDS));
        assertEquals(app.getPackageName(), request.getString("package_name"));
        assertEquals("U-1", ProjectXNPlusAPI.getInstance().getUuid());
        assertEquals("SM-1", ProjectXNPlusAPI.getInstance().getSmDeviceId());
        assertEquals("L-1", ProjectXNPlusAPI.getInstance().getXNDeviceId());
        assertEquals("U-1", LocalIdStore.getStorage().decodeString("xn_key_sp_uuid", ""));
        // The in-flight flag is cleared after a successful reply, so a later fetch can start.
        assertFalse(UuidRequestState.isRequesting);
    }

    @Test
    public void rateLimitedReplyRetriesOnceAfterThirtySeconds() throws Exception {
        // A first 429 sets isLimited and leaves isRequesting set.
        collector.replies.add("{\"code\":429}");
        new UuidFetchTask().run();
        collector.bodies.poll(10, SECONDS);
        assertTrue(UuidRequestState.isLimited);
        assertTrue(UuidRequestState.isRequesting);

        // A second 429 while already limited schedules a retry; after 29 of its 30 seconds,
        // nothing has been sent.
        collector.replies.add("{\"code\":429}");
        new UuidFetchTask().run();
        collector.bodies.poll(10, SECONDS);
        ShadowLooper.idleMainLooper(29, SECONDS);
        assertNull(collector.bodies.poll(300, MILLISECONDS));

        collector.replies.add("{\"code\":0,\"data\":{\"uuid\":\"U-2\"}}");
        // The thirtieth second fires the retry, which takes the U-2 reply; 60 more seconds bring
        // no further request, so exactly one retry was scheduled, and the success clears
        // isLimited.
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertNotNull(collector.bodies.poll(10, SECONDS));
        ShadowLooper.idleMainLooper(60, SECONDS);
        assertNull(collector.bodies.poll(300, MILLISECONDS));
        assertFalse(UuidRequestState.isLimited);
    }
}
