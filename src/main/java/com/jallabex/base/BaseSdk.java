/*
 * Contract for a platform SDK adapter. initSdk receives the activity, a SdkListener to report
 * results through, and string settings; the other calls cover login, real-name, logout, payment,
 * event reporting, APK update and key-value data, while the host forwards configuration changes,
 * activity lifecycle steps, new intents, permission and activity results, the back key and exit.
 */
package com.jallabex.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import java.util.HashMap;

import org.json.JSONObject;

public interface BaseSdk {
    void initSdk(Activity activity, SdkListener listener, HashMap<String, String> data);

    String getChannel();

    void onConfigurationChanged(Configuration newConfig);

    void login(boolean autoLogin);

    void realNameRegister();

    void logout(String extra);

    void pay(String info);

    boolean updateApk(String url);

    String getUpdateUrl(String updateUrl);

    /**
     * Takes the event as a string, while directReport below takes an already-built JSONObject.
     */
    void report(String eventData);

    void directReport(JSONObject eventData);

    void setData(String key, String data);

    void engineLoaded();

    void onResume(boolean realResume);
    void onPause(boolean realPause);
    void onActivityDestroy(boolean realDestroy);
    void onStop();
    void onStart();
    void onRestart();

    void onNewIntent(Intent intent);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onKeyBack();

    void onExit();
}
