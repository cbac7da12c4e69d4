/*
 * Holds process-wide channel state in one instance created on first use. U8Application stores the
 * application and settings through init, setContext stores the current Activity, and setters hold
 * the SSID and the NiuData state. Each lifecycle method forwards its call to every registered
 * IActivityCallback in the order they were added.
 */
package com.u8.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * The channel SDK's shared state: the application, the current activity, the shipped settings,
 * the device's SSID and the NiuData state. It forwards the activity lifecycle to the registered
 * callbacks.
 */
public class U8SDK {

    private static U8SDK instance;

    private Application application;
    private Activity context;
    /**
     * Starts as a new SDKParams, so getSDKParams returns an object even before init runs.
     */
    private SDKParams sdkParams = new SDKParams();
    private String ssid;
    private boolean initNiuData = false;
    private String niuDataUUid;
    /**
     * Guarded by its own lock; only setActivityCallback and callbacks touch it.
     */
    private final List<IActivityCallback> activityCallbacks = new ArrayList<>();

    public static U8SDK getInstance() {
        if (instance == null) {
            instance = new U8SDK();
        }
        return instance;
    }

    public void init(Application application, SDKParams sdkParams) {
        this.application = application;
        this.sdkParams = sdkParams;
    }

    public Application getApplication() {
        return application;
    }

    public Activity getContext() {
        return context;
    }

    public void setContext(Activity context) {
        this.context = context;
    }

    public SDKParams getSDKParams() {
        return sdkParams;
    }

    public int getCurrChannel() {
        // Reads the U8_CHANNEL setting as a number.
        return sdkParams.getInt("U8_CHANNEL");
    }

    /**
     * The sub-channel is the XSDK_CHANNEL_ID meta-data, the same value GameProxyApplication
     * reports; null when the manifest has none.
     */
    public String getSubChannelName() {
        return NiuDataAndNiuDataPlusSDK.getMetaData(application, "XSDK_CHANNEL_ID");
    }

    public String getMasterName() {
        // Reads the U8_MASTER setting from the shipped settings.
        return sdkParams.getString("U8_MASTER");
    }

    public String getSSID() {
        return ssid;
    }

    public void setSSID(String ssid) {
        this.ssid = ssid;
    }

    public boolean isInitNiuData() {
        return initNiuData;
    }

    public void setInitNiuData(boolean initNiuData) {
        this.initNiuData = initNiuData;
    }

    public void setNiuDataUUid(String niuDataUUid) {
        this.niuDataUUid = niuDataUUid;
    }

    /**
     * Adds a callback; every one registered hears every later lifecycle call.
     */
    public void setActivityCallback(IActivityCallback callback) {
        // The lock lets a callback be added from another thread while a lifecycle call is being
        // forwarded.
        synchronized (activityCallbacks) {
            activityCallbacks.add(callback);
        }
    }

    private List<IActivityCallback> callbacks() {
        synchronized (activityCallbacks) {
            // Returns a copy taken under the lock, so the forwarding loops run without holding it.
            // A callback may register another one without ConcurrentModificationException, and the
            // new one first hears the next call.
            return new ArrayList<>(activityCallbacks);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every forwarding method works the same way: it copies the list, then calls each callback
        // in order. An exception from one callback stops the ones after it from hearing that call.
        for (IActivityCallback callback : callbacks()) {
            callback.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Intent intent) {
        for (IActivityCallback callback : callbacks()) {
            callback.onNewIntent(intent);
        }
    }

    public void onPause() {
        for (IActivityCallback callback : callbacks()) {
            callback.onPause();
        }
    }

    public void onResume() {
        for (IActivityCallback callback : callbacks()) {
            callback.onResume();
        }
    }

    public void onStart() {
        for (IActivityCallback callback : callbacks()) {
            callback.onStart();
        }
    }

    public void onStop() {
        for (IActivityCallback callback : callbacks()) {
            callback.onStop();
        }
    }

    public void onRestart() {
        for (IActivityCallback callback : callbacks()) {
            callback.onRestart();
        }
    }

    public void onDestroy() {
        for (IActivityCallback callback : callbacks()) {
            callback.onDestroy();
        }
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        for (IActivityCallback callback : callbacks()) {
            callback.onRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }
}
