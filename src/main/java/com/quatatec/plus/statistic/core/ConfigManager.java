/*
 * Brings the SDK up in two phases around the user's consent. preInit may run many times; it
 * refills only ids that are still empty and registers the lifecycle and network watchers once per
 * Application object. init can be called alone, since it runs preInit first for a new application,
 * then marks the SDK initialized and catches up on a foreground that began before consent. The
 * started-activity count shared by init and Lifecycle decides foreground and background, and no
 * foreground or background work is done until initialized is set.
 */
package com.quatatec.plus.statistic.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.text.TextUtils;

import com.quatatec.plus.statistic.c.GlobalState;
import com.quatatec.plus.statistic.c.SdkConfig;
import com.quatatec.plus.statistic.e.EventReporter;
import com.quatatec.plus.statistic.observer.XNInitCallBack;
import com.quatatec.plus.statistic.plus.XNPlusUploadMode;
import com.quatatec.plus.statistic.timer.TimerManager;
import com.quatatec.plus.statistic.util.FixedThreadPool;
import com.quatatec.plus.statistic.util.ForegroundChecker;
import com.quatatec.plus.statistic.util.Logger;
import com.quatatec.plus.statistic.util.TimeUtils;

import java.util.List;

/**
 * Starts the SDK. preInit (before the user's consent) binds the application, loads the stored
 * ids, starts the uploader thread and watches the network and the activities; init (after
 * consent) starts the timers and the uuid request and runs the waiting init callbacks.
 */
public final class ConfigManager {

    /**
     * Double-checked lazy creation; the field is volatile, so a thread never sees a half-built
     * instance.
     */
    public static volatile ConfigManager instance;

    public volatile Application application;
    public volatile XNPlusUploadMode uploadMode;
    /** Set once the store can be read, so the release mode can restore the stored log flag. */
    public volatile boolean readStoredLogFlag;

    private final ConfigInfo configInfo = new ConfigInfo();
    /**
     * The application whose callbacks are registered, compared by identity, so a repeated preInit
     * with the same app registers nothing twice.
     */
    private Application watched;
    /**
     * Counted activities started minus stopped; 0 means background. The lifecycle callbacks change
     * it on the main thread, and init reads it.
     */
    private int startedActivities;

    public static ConfigManager getInstance() {
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager();
                }
            }
        }
        return instance;
    }

    public ConfigInfo getConfigInfo() {
        return configInfo;
    }

    public ConfigManager preInit(Application app) {
        application = app;
        readStoredLogFlag = true;
        SdkConfig.packageName = app.getPackageName();
        try {
            PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            SdkConfig.appVersion = pi.versionName;
            SdkConfig.appVersionCode = String.valueOf(pi.versionCode);
        } catch (Exception e) {
            Logger.error("\u8bfb\u53d6\u5e94\u7528\u7248\u672c\u5931\u8d25:" + e);
        }
        LocalIdStore storage = LocalIdStore.getStorage();
        // Stored ids only fill gaps: a value already in GlobalState before this call wins over the
        // store.
        if (TextUtils.isEmpty(GlobalState.uuid)) {
            GlobalState.uuid = storage.decodeString("xn_key_sp_uuid", "");
        }
        if (TextUtils.isEmpty(GlobalState.smDeviceId)) {
            GlobalState.smDeviceId = storage.decodeString("xn_key_sm_device_id", "");
        }
        if (TextUtils.isEmpty(GlobalState.localDeviceId)) {
            GlobalState.localDeviceId = storage.decodeString(LocalIdStore.KEY_LOCAL_DEVICE_ID, "");
        }
        EventReporter.getInstance().sendMessageThread.startIfNotAlive();
        // Synchronized so that two concurrent preInit calls cannot both register watchers for the
        // same app; the count restarts at 0 because the new Lifecycle has seen no activity yet.
        synchronized (this) {
            if (watched != app) {
                watched = app;
                startedActivities = 0;
                app.registerActivityLifecycleCallbacks(new Lifecycle());
                watchNetwork(app);
            }
        }
        return this;
    }

    public void init(Application app) {
        if (app == null) {
            return;
        }
        // Identity comparison: init with a different app, or before any preInit, binds it first,
        // so init alone is enough to start the SDK.
        if (application != app) {
            preInit(app);
        }
        // Set before the foreground catch-up below, because onForeground's timers are only wanted
        // once consent is given and Lifecycle returns early while this is false.
        configInfo.initialized = true;
        TimerManager.getInstance().startHeartbeatTimer();
        TimerManager.getInstance().startProcessTimer();
        // Consent usually comes while an activity is already in the foreground.
        if (startedActivities > 0) {
            onForeground();
        }
        // A request already under way is not started again; the flag is set before the task is
        // queued, so a later init sees it.
        if (!UuidRequestState.isRequesting) {
            UuidRequestState.setRequesting(true);
            FixedThreadPool.initExecutor();
            FixedThreadPool.executor.execute(new UuidFetchTask());
        }
        EventReporter reporter = EventReporter.getInstance();
        List<XNInitCallBack> waiting = reporter.callBacks;
        // The list is taken and the field cleared before the loop, so each waiting callback runs
        // once even if init is called again.
        reporter.callBacks = null;
        if (waiting != null) {
            for (XNInitCallBack callBack : waiting) {
                callBack.onSuccess();
            }
        }
    }

    private void watchNetwork(Application app) {
        try {
            final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo active = cm.getActiveNetworkInfo();
            // The initial value is taken at once, so connected is correct before any network
            // callback arrives.
            configInfo.connected = active != null && active.isConnected();
            cm.registerNetworkCallback(new NetworkRequest.Builder().build(), new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    configInfo.connected = true;
                    // refresh true bypasses the cached type in LocalIdStore, so the new network's
                    // type replaces the old one.
                    configInfo.networkType = LocalIdStore.getNetworkType(true);
                }

                @Override
                public void onLost(Network network) {
                    // Losing one network does not mean being offline, because another may still be
                    // active, so the state is read again instead of being set to false.
                    NetworkInfo info = cm.getActiveNetworkInfo();
                    configInfo.connected = info != null && info.isConnected();
                    configInfo.networkType = LocalIdStore.getNetworkType(true);
                }
            });
        } catch (Exception e) {
            Logger.error("\u76d1\u542c\u7f51\u7edc\u5931\u8d25:" + e);
        }
    }

    private boolean counted(Activity activity) {
        List<Class> blacklist = configInfo.blacklistActivity;
        // A null blacklist counts every activity.
        return blacklist == null || !blacklist.contains(activity.getClass());
    }

    private void onForeground() {
        TimerManager timers = TimerManager.getInstance();
        timers.cancelTask(1);
        timers.startHeartbeatTimer();
        // The date is written before startActiveTimer, so a second foreground on the same day does
        // not start it again; onActivityStopped clears the date when the app leaves while task 2
        // is still scheduled.
        if (!ForegroundChecker.isForegroundToday()) {
            LocalIdStore.getStorage().encode("xn_key_foreground_date", TimeUtils.getCurrentDate());
            timers.startActiveTimer();
        }
    }

    /** Foreground: the first started activity; background: the last one stopped. */
    private final class Lifecycle implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            // The order of the checks matters. counted comes first, so blacklisted activities
            // never touch the count. The increment runs before the initialized check, so
            // activities started before consent are counted and init can act on them. Only the 0
            // to 1 step reaches onForeground: A starting moves 0 to 1 and goes on, then B starting
            // moves 1 to 2 and returns.
            if (!counted(activity) || startedActivities++ > 0 || !configInfo.initialized) {
                return;
            }
            onForeground();
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The == 0 test before the decrement keeps the count from going below 0, for example
            // for an activity started before this callback was registered. Only the 1 to 0 step
            // goes on; with two activities started, the first stop leaves 1 and returns.
            if (!counted(activity) || startedActivities == 0 || --startedActivities > 0 || !configInfo.initialized) {
                return;
            }
            TimerManager timers = TimerManager.getInstance();
            if (timers.getScheduledTasks().containsKey(2)) {
                // Left before the active event fired: the next foreground today starts it again.
                LocalIdStore.getStorage().encode("xn_key_foreground_date", "");
            }
            // Cancelled after the check above, so that check still sees task 2; then the exit
            // timer starts and the reporter is flushed with a reason text.
            timers.cancelTask(2);
            timers.startExitTimer();
            EventReporter.getInstance().flush("\u5e94\u7528\u8fdb\u5165\u540e\u53f0");
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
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
    }
}
