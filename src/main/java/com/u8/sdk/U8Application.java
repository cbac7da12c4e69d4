/*
 * Acts as the app's Application. In attachBaseContext it reads the settings file from assets,
 * stores the settings and the application in U8SDK, and builds the game's IApplicationListener. In
 * onCreate it runs that listener and then starts NiuDataAndNiuDataPlusSDK with the same settings.
 * Every later lifecycle call reaches the listener after the super call.
 */
package com.u8.sdk;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.u8.sdk.log.Log;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The app's Application (manifest android:name). It loads the shipped U8 settings into U8SDK,
 * runs the game's own Application logic (the IApplicationListener named by
 * U8_APPLICATION_PROXY_NAME) and pre-initialises the NiuData statistics.
 */
public class U8Application extends Application {

    private static final String CONFIG_FILE = "u8_developer_config.properties";

    private IApplicationListener proxy;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loaded first, so U8SDK already holds the settings when the proxy and the statistics read
        // them.
        SDKParams params = loadParams(base);
        U8SDK.getInstance().init(this, params);
        // A missing or bad class name leaves proxy null, and every forwarding method checks for
        // that.
        proxy = newProxy(params.getString("U8_APPLICATION_PROXY_NAME"));
        if (proxy != null) {
            proxy.onProxyAttachBaseContext(base);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The proxy sets the SSID that the statistics read, so it runs first.
        if (proxy != null) {
            proxy.onProxyCreate();
        }
        NiuDataAndNiuDataPlusSDK.getInstance().initData(this, U8SDK.getInstance().getSDKParams());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (proxy != null) {
            proxy.onProxyConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (proxy != null) {
            proxy.onProxyTerminate();
        }
    }

    private static SDKParams loadParams(Context context) {
        Map<String, String> configs = new HashMap<>();
        // A missing or unreadable file is only logged, and the app starts with an empty settings
        // map.
        try (InputStream in = context.getAssets().open(CONFIG_FILE)) {
            Properties props = new Properties();
            props.load(in);
            for (String key : props.stringPropertyNames()) {
                // Values are trimmed, so trailing spaces in the file do not end up in settings
                // such as U8_CHANNEL.
                configs.put(key, props.getProperty(key).trim());
            }
        } catch (Exception e) {
            Log.e("U8SDK", "load " + CONFIG_FILE + " failed: " + e);
        }
        return new SDKParams(configs);
    }

    private static IApplicationListener newProxy(String className) {
        if (className == null || className.isEmpty()) {
            return null;
        }
        try {
            // Needs a public no-argument constructor. A class that is not an IApplicationListener
            // throws ClassCastException, which is caught below just like a missing class.
            return (IApplicationListener) Class.forName(className).newInstance();
        } catch (Exception e) {
            Log.e("U8SDK", "proxy application " + className + " failed: " + e);
            return null;
        }
    }
}
