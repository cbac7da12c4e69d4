/*
 * A small working replacement for the ThinkingData Android SDK (cn.thinkingdata.android), which is
 * not served. Only the members that the app calls. It keeps a distinct id and a device id (stable
 * across starts, in SharedPreferences), the account id from login/logout, super properties and
 * timed events, and POSTs each event and user operation as JSON to <serverUrl>/sync on one
 * background thread:
 * {"#app_id": key, "data": [{"#type", "#event_name", "#time", "#distinct_id", "#account_id",
 * "#device_id", "#first_check_id", "properties"}]}. Failures are logged, never thrown.
 */
package cn.thinkingdata.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThinkingAnalyticsSDK {

    public enum AutoTrackEventType {
        APP_INSTALL, APP_START, APP_END, APP_VIEW_SCREEN, APP_CLICK, APP_CRASH
    }

    private static final String TAG = "ThinkingAnalytics";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();
    private static final ExecutorService sender =
            Executors.newSingleThreadExecutor(Util.threadFactory("ThinkingData", true));

    private final TDConfig config;
    private final SharedPreferences prefs;
    private final String distinctId;
    private final String deviceId;
    private String accountId;
    private JSONObject superProperties;
    private final Map<String, Long> timers = new HashMap<>();
    private int startedActivities = 0;

    private ThinkingAnalyticsSDK(TDConfig config) {
        this.config = config;
        prefs = config.context.getSharedPreferences("thinkingdata_" + config.appKey, Context.MODE_PRIVATE);
        distinctId = storedId("distinctId");
        deviceId = storedId("deviceId");
        accountId = prefs.getString("accountId", null);
        try {
            superProperties = new JSONObject(prefs.getString("superProperties", "{}"));
        } catch (JSONException e) {
            superProperties = new JSONObject();
        }
    }

    private String storedId(String key) {
        String id = prefs.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(key, id).apply();
        }
        return id;
    }

    /** Reaches no outside host here: the device clock stays the event time. */
    public static void calibrateTimeWithNtp(String ntpServer) {
        Log.i(TAG, "calibrateTimeWithNtp " + ntpServer + ": not reached, device clock kept");
    }

    public static ThinkingAnalyticsSDK sharedInstance(TDConfig config) {
        synchronized (config) {
            if (config.instance == null) {
                config.instance = new ThinkingAnalyticsSDK(config);
            }
            return config.instance;
        }
    }

    public String getDistinctId() {
        return distinctId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public synchronized void login(String accountId) {
        this.accountId = accountId;
        prefs.edit().putString("accountId", accountId).apply();
    }

    public synchronized void logout() {
        accountId = null;
        prefs.edit().remove("accountId").apply();
    }

    public synchronized void setSuperProperties(JSONObject properties) {
        try {
            merge(properties, superProperties);
        } catch (JSONException e) {
            Log.e(TAG, "setSuperProperties " + e);
        }
        saveSuperProperties();
    }

    public synchronized void unsetSuperProperty(String name) {
        superProperties.remove(name);
        saveSuperProperties();
    }

    public synchronized void clearSuperProperties() {
        superProperties = new JSONObject();
        saveSuperProperties();
    }

    private void saveSuperProperties() {
        prefs.edit().putString("superProperties", superProperties.toString()).apply();
    }

    /** The next track of this event carries #duration: the seconds since this call. */
    public synchronized void timeEvent(String eventName) {
        timers.put(eventName, SystemClock.elapsedRealtime());
    }

    public void track(String eventName, JSONObject properties) {
        send("track", eventName, properties, null);
    }

    public void track(TDFirstEvent event) {
        send("track_first", event.eventName, event.properties,
                event.firstCheckId != null ? event.firstCheckId : deviceId);
    }

    public void user_set(JSONObject properties) {
        send("user_set", null, properties, null);
    }

    public void user_setOnce(JSONObject properties) {
        send("user_setOnce", null, properties, null);
    }

    public void user_add(JSONObject properties) {
        send("user_add", null, properties, null);
    }

    public void user_append(JSONObject properties) {
        send("user_append", null, properties, null);
    }

    public void user_delete() {
        send("user_del", null, null, null);
    }

    public void user_unset(String name) {
        JSONObject properties = new JSONObject();
        try {
            properties.put(name, 0);
        } catch (JSONException e) {
            Log.e(TAG, "user_unset " + e);
        }
        send("user_unset", null, properties, null);
    }

    /** Install (once per install), start, end (with #duration) and screen views; clicks are not tracked. */
    public void enableAutoTrack(List<AutoTrackEventType> types) {
        if (types.contains(AutoTrackEventType.APP_INSTALL) && !prefs.getBoolean("installed", false)) {
            prefs.edit().putBoolean("installed", true).apply();
            track("ta_app_install", null);
        }
        if (types.contains(AutoTrackEventType.APP_CRASH)) {
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
                try {
                    JSONObject properties = new JSONObject().put("#app_crashed_reason", Log.getStackTraceString(ex));
                    send("track", "ta_app_crash", properties, null).get(3, TimeUnit.SECONDS);
                } catch (Exception e) {
                    Log.e(TAG, "ta_app_crash " + e);
                }
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                }
            });
        }
        if (!(config.context instanceof Application)) {
            return;
        }
        ((Application) config.context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                if (startedActivities++ == 0 && types.contains(AutoTrackEventType.APP_START)) {
                    timeEvent("ta_app_end");
                    track("ta_app_start", null);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (types.contains(AutoTrackEventType.APP_VIEW_SCREEN)) {
                    try {
                        track("ta_app_view", new JSONObject().put("#screen_name", activity.getClass().getName()));
                    } catch (JSONException e) {
                        Log.e(TAG, "ta_app_view " + e);
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--startedActivities == 0 && types.contains(AutoTrackEventType.APP_END)) {
                    track("ta_app_end", null);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    // Track events (with an event name) take the super properties and a pending #duration; user
    // operations carry only their own properties.
    private synchronized Future<?> send(String type, String eventName, JSONObject properties, String firstCheckId) {
        String body;
        try {
            // Only the super properties, a pending #duration and the caller's properties go into
            // an event. The ThinkingData SDK also adds its preset properties, such as #lib and
            // #os.
            JSONObject merged = new JSONObject();
            if (eventName != null) {
                merge(superProperties, merged);
                Long start = timers.remove(eventName);
                if (start != null) {
                    merged.put("#duration", (SystemClock.elapsedRealtime() - start) / 1000.0);
                }
            }
            merge(properties, merged);
            JSONObject data = new JSONObject();
            data.put("#type", type);
            data.put("#event_name", eventName);
            data.put("#time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()));
            data.put("#distinct_id", distinctId);
            data.put("#account_id", accountId);
            data.put("#device_id", deviceId);
            data.put("#first_check_id", firstCheckId);
            data.put("properties", merged);
            body = new JSONObject().put("#app_id", config.appKey).put("data", new JSONArray().put(data)).toString();
        } catch (JSONException e) {
            Log.e(TAG, type + " " + eventName + ": " + e);
            return sender.submit(() -> { });
        }
        String url = config.serverUrl + "/sync";
        // Each event is posted in its own request as soon as it is tracked, and a failed one is
        // never sent again. The ThinkingData SDK instead keeps unsent events in a local database
        // and uploads them in batches.
        return sender.submit(() -> {
            try (Response response = client.newCall(new Request.Builder().url(url)
                    .post(RequestBody.create(body, JSON)).build()).execute()) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, "POST " + url + " answered " + response.code());
                }
            } catch (Exception e) {
                Log.e(TAG, "POST " + url + " failed: " + e);
            }
        });
    }

    private static void merge(JSONObject from, JSONObject into) throws JSONException {
        if (from == null) {
            return;
        }
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            into.put(key, from.opt(key));
        }
    }
}
