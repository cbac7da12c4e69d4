/*
 * Declares the callback and the result object through which NotchScreenManager.getNotchInfo hands
 * a window's cutout back to its caller.
 */
package com.jallabex.notchlib;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public interface INotchScreen {

    interface NotchScreenCallback {
        void onResult(NotchScreenInfo notchScreenInfo);
    }

    /**
     * The cutout of a window: hasNotch, and the cutout rectangles in window coordinates.
     */
    class NotchScreenInfo {
        public boolean hasNotch = false;
        /**
         * Empty, never null, when the window has no cutout or the device is below Android P.
         */
        public List<Rect> notchRects = new ArrayList<>();
    }
}
