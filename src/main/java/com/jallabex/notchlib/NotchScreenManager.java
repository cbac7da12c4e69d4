/*
 * Controls whether an Activity's or a Dialog's window lays out into the display cutout, and reads
 * the cutout of an Activity's window. The four public setters all funnel into setCutoutMode, which
 * writes the window attributes back. getNotchInfo reads the root insets of the decor view, either
 * at once or from a runnable posted to the view if it is not yet attached, and passes a fresh
 * NotchScreenInfo to the callback. Below Android P no window is changed and the info always
 * reports no notch.
 */
package com.jallabex.notchlib;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

/**
 * Lets a window draw into the display cutout or keeps it out, and reports the cutout of a window.
 */
public class NotchScreenManager {
    private static final NotchScreenManager instance = new NotchScreenManager();

    public static NotchScreenManager getInstance() {
        return instance;
    }

    public void setDisplayInNotch(Activity activity) {
        setCutoutMode(activity.getWindow(), WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
    }

    public void setDisplayInNotch(Dialog dialog) {
        setCutoutMode(dialog.getWindow(), WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
    }

    public void setNotDisplayInNotch(Activity activity) {
        setCutoutMode(activity.getWindow(), WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER);
    }

    public void setNotDisplayInNotch(Dialog dialog) {
        setCutoutMode(dialog.getWindow(), WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER);
    }

    private void setCutoutMode(Window window, int mode) {
        // Cutout modes exist only from Android P on, and a Dialog or Activity without a window is
        // skipped.
        if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        params.layoutInDisplayCutoutMode = mode;
        // Writing the params back is what makes the window apply the new mode; changing the
        // returned object alone does not lay the window out again.
        window.setAttributes(params);
    }

    /**
     * Always calls back once. The insets are read when the window is attached; before that, the
     * read waits for the attach.
     */
    public void getNotchInfo(Activity activity, INotchScreen.NotchScreenCallback callback) {
        View decor = activity.getWindow().getDecorView();
        if (decor.isAttachedToWindow()) {
            callback.onResult(readNotch(decor));
        } else {
            // Before attachment the root insets are null, so the read is deferred to the view's
            // run queue, which runs once the view is attached.
            decor.post(() -> callback.onResult(readNotch(decor)));
        }
    }

    private INotchScreen.NotchScreenInfo readNotch(View decor) {
        INotchScreen.NotchScreenInfo info = new INotchScreen.NotchScreenInfo();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return info;
        }
        WindowInsets insets = decor.getRootWindowInsets();
        // The insets can still be null here; then the result keeps hasNotch false and an empty
        // list.
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        if (cutout != null && !cutout.getBoundingRects().isEmpty()) {
            info.hasNotch = true;
            info.notchRects.addAll(cutout.getBoundingRects());
        }
        return info;
    }
}
