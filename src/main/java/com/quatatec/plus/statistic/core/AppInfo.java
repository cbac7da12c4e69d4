/*
 * Reads app and device facts through the application bound in ConfigManager. The screen and SIM
 * getters fall back to 0 or "" when no application is bound. getVersion returns whatever preInit
 * stored, which is null before it runs.
 */
package com.quatatec.plus.statistic.core;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.quatatec.plus.statistic.c.SdkConfig;

/**
 * App version, screen size and SIM operator of this device.
 */
public final class AppInfo {

    public static String getVersion() {
        return SdkConfig.appVersion;
    }

    public static int getScreenHeight() {
        Application app = ConfigManager.getInstance().application;
        // Pixels in the current orientation, so height and width swap when the device rotates.
        return app == null ? 0 : app.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth() {
        Application app = ConfigManager.getInstance().application;
        return app == null ? 0 : app.getResources().getDisplayMetrics().widthPixels;
    }

    /** MCC+MNC of the SIM, e.g. "46000"; "" when unknown. */
    public static String getSimOperatorId() {
        Application app = ConfigManager.getInstance().application;
        try {
            // A null application or telephony service throws here and lands in the catch, giving
            // "".
            TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = tm.getSimOperator();
            return operator == null ? "" : operator;
        } catch (Exception e) {
            return "";
        }
    }
}
