/*
 * Robolectric tests of GameProxyApplication's start-up wiring. They check that the sub-channel id
 * becomes an analytics super property and that the Sentry user matches the analytics distinct id.
 * They also check that Sentry's beforeSend hook drops only an immediate repeat, and that the
 * lifecycle callback hears only app-level foreground and background changes.
 */
package com.jallabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import io.sentry.Hint;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameProxyApplicationTest {

    @Test
    public void subChannelIdSettingIsASuperProperty() throws Exception {
        try (TdCollector td = new TdCollector()) {
            // aapt stores a numeric meta-data value as an int
            td.meta().putInt("XSDK_CHANNEL_ID", 7);
            // restartApp builds a fresh proxy against the loopback collector, so the just-set
            // meta-data is read; the probe event carries the super properties.
            td.restartApp().getTa().track("probe", null);
            // The int 7 must arrive as the string "7".
            assertEquals("7", td.until("probe").get("probe").getJSONObject("properties").getString("subChannelId"));
            td.meta().remove("XSDK_CHANNEL_ID");
            // With the meta-data removed and the app rebuilt, GetSubChannelId falls back to
            // "normal".
            assertEquals("normal", td.restartApp().GetSubChannelId());
        }
    }

    @Test
    public void sentryUserIsTheAnalyticsDistinctIdAcrossStarts() {
        // Read before the second onProxyCreate, so the test shows the id survives a restart and is
        // what the Sentry scope's user is set to.
        String distinctId = GameProxyApplication.getInstance().getTa().getDistinctId();
        new GameProxyApplication().onProxyCreate();
        String[] userId = new String[1];
        // configureScope runs the lambda on the current scope right away; the one-slot array lets
        // the lambda hand the id out.
        Sentry.configureScope(scope -> userId[0] = scope.getUser().getId());
        assertEquals(distinctId, userId[0]);
        assertEquals(distinctId, GameProxyApplication.getInstance().getTa().getDistinctId());
    }

    @Test
    public void beforeSendDropsOnlyABackToBackRepeat() {
        SentryOptions.BeforeSendCallback beforeSend = Sentry.getCurrentHub().getOptions().getBeforeSend();
        // The sequence a, a, b, a drops only the second a. The last a passes because b came
        // between, so each event is compared only with the one just before it.
        assertNotNull(beforeSend.execute(event("a"), new Hint()));
        assertNull(beforeSend.execute(event("a"), new Hint()));
        assertNotNull(beforeSend.execute(event("b"), new Hint()));
        assertNotNull(beforeSend.execute(event("a"), new Hint()));
    }

    @Test
    public void lifeCallbackHearsOnlyForegroundAndBackground() {
        int[] resumes = new int[1];
        int[] pauses = new int[1];
        GameProxyApplication.getInstance().setLifeCallback(new GameProxyApplication.ActivityLifeCallBack() {
            @Override
            public void resume() {
                resumes[0]++;
            }

            @Override
            public void pause() {
                pauses[0]++;
            }
        });
        // setup drives each activity to resumed; two started activities still count as one entry
        // to the foreground, so resume fires once.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // The second activity is still started, so stopping the first gives no pause.
        first.pause().stop();
        assertEquals("1 0", resumes[0] + " " + pauses[0]);
        // Stopping the second leaves nothing started, giving the one pause; restarting the first
        // brings the app back, giving the second resume.
        second.pause().stop();
        first.start();
        assertEquals("2 1", resumes[0] + " " + pauses[0]);
    }

    private static SentryEvent event(String message) {
        return new SentryEvent(new IllegalStateException(message));
    }
}
