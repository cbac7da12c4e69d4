/*
 * Robolectric tests of NotchScreenManager. getNotchInfo must call back only after the activity's
 * window is attached, and then report no notch and no cutout rects on the default emulated screen.
 * The two display helpers must set a window's cutout mode to short edges or to never.
 */
package com.jallabex.notchlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NotchScreenManagerTest {

    @Test
    public void callsBackOnceTheWindowIsAttachedWithNoCutoutOnAPlainScreen() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        INotchScreen.NotchScreenInfo[] got = {null};
        NotchScreenManager.getInstance().getNotchInfo(controller.get(), info -> got[0] = info);
        // After only create, idling the main looper must still leave no callback.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(got[0]);
        // Starting, resuming and making the activity visible attaches its window; the following
        // idle lets the pending callback run.
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(got[0].hasNotch);
        assertTrue(got[0].notchRects.isEmpty());
    }

    @Test
    public void activityDrawsIntoTheCutoutAndDialogKeepsOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = new Dialog(activity);
        // The activity and the dialog have separate windows, so each keeps its own cutout mode.
        NotchScreenManager.getInstance().setDisplayInNotch(activity);
        NotchScreenManager.getInstance().setNotDisplayInNotch(dialog);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER,
                dialog.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }
}
