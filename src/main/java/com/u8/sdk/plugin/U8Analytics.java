/*
 * Lazily created singleton around one IAnalytics plugin, a NiuDataAndNiuDataPlusAnalytics built
 * from the activity given to the first init. Every forwarding method is a no-op until init has
 * run, so calls made before platform init are dropped, not queued.
 */
package com.u8.sdk.plugin;

import android.app.Activity;

import com.u8.sdk.IAnalytics;
import com.u8.sdk.NiuDataAndNiuDataPlusAnalytics;

import org.json.JSONObject;

/**
 * Drives the statistics plugin, NiuDataAndNiuDataPlusAnalytics, created at platform init.
 */
public class U8Analytics {

    private static U8Analytics instance;

    private IAnalytics analyticsPlugin;

    public static U8Analytics getInstance() {
        if (instance == null) {
            instance = new U8Analytics();
        }
        return instance;
    }

    /**
     * The plugin is made once; a repeated platform init keeps it.
     */
    public void init(Activity activity) {
        if (analyticsPlugin == null) {
            analyticsPlugin = new NiuDataAndNiuDataPlusAnalytics(activity);
        }
    }

    /**
     * U8Platform calls this only after the user agrees to the privacy prompt.
     */
    public void initSDK() {
        if (analyticsPlugin != null) {
            analyticsPlugin.initSDK();
        }
    }

    public void login(String userId) {
        if (analyticsPlugin != null) {
            analyticsPlugin.login(userId);
        }
    }

    public void submitExtraData(int type, JSONObject data) {
        if (analyticsPlugin != null) {
            analyticsPlugin.submitExtraData(type, data);
        }
    }
}
