/*
 * Checks how XNPlusConfigApi.init and the activity lifecycle drive the init callbacks, the uuid
 * request and TimerManager's task slots. Each test restarts the SDK through StatCollector and
 * routes all HTTP traffic to it, so the uuid request that init starts lands in collector.bodies.
 * The tests tell timers apart only by slot: 3 is present after init, 2 while an activity is
 * started, and 1 after it stops.
 */
package com.quatatec.plus.statistic.core;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;

import com.quatatec.plus.statistic.StatCollector;
import com.quatatec.plus.statistic.observer.XNInitCallBack;
import com.quatatec.plus.statistic.plus.XNPlusConfigApi;
import com.quatatec.plus.statistic.timer.TimerManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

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
    public void initRunsWaitingCallbacksOnceAndStartsUuidRequestAndTimers() throws Exception {
        AtomicInteger successes = new AtomicInteger();
        XNInitCallBack callBack = new XNInitCallBack() {
            @Override
            public void onSuccess() {
                successes.incrementAndGet();
            }

            @Override
            public void onFailed(String message) {
            }

            @Override
            public void onSmDeviceIdSuccess(String smDeviceId) {
            }

            @Override
            public void onSmDeviceIdError(int errorCode) {
            }
        };
        // Registering the same callback twice before init still yields a single onSuccess, and
        // nothing runs until init.
        XNPlusConfigApi.getInstance().setXNInitCallBack(callBack).setXNInitCallBack(callBack);
        assertEquals(0, successes.get());
        XNPlusConfigApi.getInstance().init(app);
        assertEquals(1, successes.get());
        // The uuid request that init starts is the first body the collector receives.
        assertNotNull(collector.bodies.poll(10, SECONDS));
        assertNotNull(TimerManager.getInstance().getScheduledTasks().get(3));
        // A callback registered after init has completed runs at once, which takes the count from
        // 1 to 2.
        XNPlusConfigApi.getInstance().setXNInitCallBack(callBack);
        assertEquals(2, successes.get());
    }

    @Test
    public void foregroundStartsActiveTimerAndBackgroundTheExitTimer() {
        // Setting initialized directly lets the lifecycle hooks act without running init and its
        // network request.
        ConfigManager.getInstance().getConfigInfo().initialized = true;
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
        assertNotNull(TimerManager.getInstance().getScheduledTasks().get(2));
        // Stopping the only started activity swaps the slot 2 timer for the slot 1 timer.
        activity.stop();
        assertNull(TimerManager.getInstance().getScheduledTasks().get(2));
        assertNotNull(TimerManager.getInstance().getScheduledTasks().get(1));
        activity.start();
        assertNull(TimerManager.getInstance().getScheduledTasks().get(1));
        // Left before the active event fired, so today's active timer starts again.
        assertNotNull(TimerManager.getInstance().getScheduledTasks().get(2));
    }
}
