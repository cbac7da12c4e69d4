/*
 * Connects a game in a web view to the U8 channel platform and the ThinkingAnalytics client. The
 * game calls login, logout, pay, report, updateApk and the analytics commands. The platform
 * answers through the U8InitListener callbacks, which are forwarded to the SdkListener as
 * onSdkEvent(name, ok, payload). initSdk must run first: it stores the activity and listener that
 * most methods use, and it starts platform init, whose outcome arrives in onInitResult. A
 * successful login token is parked in uToken and handed on by a 350 ms timer to
 * onLoginResultInner. Context strings in mData and the last role record in mPlayerData are shared
 * across calls; they are attached to analytics events or resubmitted on logout and destroy.
 */
package com.jallabex.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import cn.thinkingdata.android.TDFirstEvent;
import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import com.jallabex.GameProxyApplication;
import game.UtilLog;
import com.jallabex.base.BaseSdk;
import com.jallabex.base.SdkListener;
import com.u8.sdk.PayParams;
import com.u8.sdk.ProductQueryResult;
import com.u8.sdk.U8Order;
import com.u8.sdk.U8SDK;
import com.u8.sdk.UserExtraData;
import com.u8.sdk.platform.U8InitListener;
import com.u8.sdk.platform.U8Platform;
import com.u8.sdk.plugin.U8Analytics;
import com.u8.sdk.plugin.U8User;
import com.u8.sdk.verify.URealNameInfo;
import com.u8.sdk.verify.UToken;

import io.sentry.Sentry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both the platform callback interface and the game-facing BaseSdk, so one object
 * receives calls from both directions.
 */
public class Sdk implements U8InitListener, BaseSdk {

    /**
     * Created lazily by getInstance. The instance holds the Activity given to initSdk, which is
     * what the suppressed lint check flags for static fields.
     */
    @SuppressLint("StaticFieldLeak")
    private static Sdk ms_sdk = null;
    /**
     * Main-thread handler. report() posts role submissions through it so they run on the UI thread
     * whichever thread report() was called on.
     */
    public static Handler m_Handler = new Handler(Looper.getMainLooper());
    /**
     * Both this and m_activity are set only by initSdk, which must run before any method that uses
     * them.
     */
    private SdkListener m_listener = null;
    private Activity m_activity = null;
    /**
     * Set by engineLoaded(); until then the pause and resume hooks skip the sound script.
     */
    private boolean engineLoad = false;
    /**
     * Last role record submitted by report(). It is resubmitted with data type 5 on logout,
     * account switch and onDestroy, and only onDestroy clears it.
     */
    private UserExtraData mPlayerData = null;
    /**
     * Sent to the game inside the logout evt payload; logout() sets it, and other logout paths
     * reuse whatever value was stored last, empty by default.
     */
    private String mLogoutFlag = "";
    /**
     * True from login() until the first login result is reported to the listener; results arriving
     * while it is false are tracked in analytics but not forwarded to the game.
     */
    private boolean loginFlag = false;
    private boolean loginLock = false;
    /**
     * Token from the last successful onLoginResult, read by the poll timer.
     */
    private UToken uToken;
    /**
     * Poll timer from startLoginPoll; null whenever no poll is running.
     */
    private Timer mTimer;

    /**
     * Context strings such as webview, gameCore, memory, isSimulator and getdns, filled by initSdk
     * and setData and copied into analytics events. As a ConcurrentHashMap it rejects null keys
     * and values with a NullPointerException.
     */
    private final ConcurrentHashMap<String, String> mData = new ConcurrentHashMap<>();

    /**
     * Read from the application object once, when this instance is constructed by getInstance.
     */
    private final ThinkingAnalyticsSDK m_ta = GameProxyApplication.getInstance().getTa();

    /**
     * Registers activity pause and resume hooks that tell the page's sound object to blur or
     * focus; the typeof guard makes the script a no-op when sound is not defined in the page.
     */
    Sdk() {
        GameProxyApplication.getInstance().setLifeCallback(new GameProxyApplication.ActivityLifeCallBack() {
            @Override
            public void pause() {
                // Skipped until engineLoaded() has been called, so nothing is sent to the web view
                // before the engine is up.
                if (engineLoad) {
                    m_listener.runViewJS("if(typeof(sound)!='undefined') sound._stageOnBlur()");
                }
            }

            @Override
            public void resume() {
                if (engineLoad) {
                    m_listener.runViewJS("if(typeof(sound)!='undefined') sound._stageOnFocus()");
                }
            }
        });
    }

    /**
     * Fallback when a channel-specific store activity cannot be started: opens a generic market
     * details link for this package with no explicit target, so the system picks a handler, and
     * shows the update notice if none exists.
     */
    private void defaultGotoMarket() {
        String marketUrl = "market://details?id=" + m_activity.getPackageName();
        Uri uri = Uri.parse(marketUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            m_activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            UtilLog.e("laya", "defaultGotoMarket e." + e.getMessage());
            Sentry.captureException(e);
            defaultMarketNotice("请前往应用商店更新");
        }
    }

    /**
     * Shows a dialog that cannot be dismissed by back or outside taps; its only button closes it
     * and reports exit through onExitAppResult, so the user cannot continue past it.
     */
    private void defaultMarketNotice(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
        builder.setCancelable(false);
        builder.setTitle("更新");
        builder.setMessage(title);
        builder.setPositiveButton("关闭", (dialog, which) -> {
            dialog.dismiss();
            onExitAppResult();
        });

        builder.create().show();
    }

    /**
     * Opens the URL with ACTION_VIEW for whatever app handles it. A failure is only logged and
     * sent to Sentry, and no event reaches the game.
     */
    private void downloadApk(String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            m_activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            UtilLog.e("laya", "downloadApk e." + e.getMessage());
            Sentry.captureException(e);
        }
    }

    /**
     * The first call constructs the instance, which also registers the lifecycle callback in the
     * constructor.
     */
    public static Sdk getInstance() {
        if (ms_sdk == null) {
            ms_sdk = new Sdk();
        }
        return ms_sdk;
    }

    // Polls until a login token is available, then finishes the login.
    private void startLoginPoll() {
        // While this is set, login() refuses new requests. The timer tick below clears it, and so
        // does cancelling the timer.
        this.loginLock = true;
        // The task runs on the Timer's own background thread, first after 350 ms and then every
        // 350 ms. Since uToken was set just before this call, the first tick finds it and calls
        // onLoginResultInner, which cancels this timer.
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            public void run() {
                if (uToken != null) {
                    // The lock is cleared before the synchronized call, so login() accepts
                    // requests again even while this tick waits for onLoginResult to release the
                    // monitor.
                    loginLock = false;
                    onLoginResultInner(uToken);
                }
            }
        }, 350L, 350L);
    }

    /**
     * Runs analytics commands named by key. The control fields key, isThinking and evtKey are
     * removed first so they never become event properties, and what remains is the property set.
     * An unknown key does nothing. A missing key or other JSON error is rethrown unchecked by
     * sneakyThrow; when called from report(), that JSONException lands in report's catch.
     */
    @Override
    public void directReport(JSONObject json) {
        try {
            String key = json.getString("key");

            // evtKey stays empty when absent and is passed as-is to the calls that use it.
            String evtKey = "";
            if (json.has("evtKey")) {
                evtKey = json.getString("evtKey");
            }

            json.remove("key");
            json.remove("isThinking");
            json.remove("evtKey");

            // Track and first-event commands get device context added; the user_ and
            // super-property commands pass the stripped JSON straight through.
            switch (key) {
                case "thinking_track":
                    // Copies device context from mData; with org.json, put(name, null) removes the
                    // name, so a value missing from the map simply leaves that property out.
                    if (mData != null) {
                        json.put("webview", mData.get("webview"));
                        json.put("gameCore", mData.get("gameCore"));

                        json.put("memory", mData.get("memory"));
                        json.put("isSimulator", mData.get("isSimulator"));

                        // getdns is only present after setData or initSdk's map stored it.
                        String getdns = mData.get("getdns");
                        if (getdns != null) {
                            json.put("getdns", getdns);
                        }
                    }
                    m_ta.track(evtKey, json);
                    break;

                case "thinking_trackFirstEvent":
                    // firstCheckId is moved out of the properties and used as the first-event
                    // check id only when non-empty; otherwise the event is sent without one.
                    String firstCheckId = "";
                    if (json.has("firstCheckId")) {
                        firstCheckId = json.getString("firstCheckId");
                        json.remove("firstCheckId");
                    }

                    if (mData != null) {
                        json.put("webview", mData.get("webview"));
                        json.put("gameCore", mData.get("gameCore"));

                        json.put("memory", mData.get("memory"));
                        json.put("isSimulator", mData.get("isSimulator"));

                        String getdns = mData.get("getdns");
                        if (getdns != null) {
                            json.put("getdns", getdns);
                        }
                    }

                    TDFirstEvent firstEvent = new TDFirstEvent(evtKey, json);
                    if (!firstCheckId.equals("")) {
                        firstEvent.setFirstCheckId(firstCheckId);
                    }
                    m_ta.track(firstEvent);

                    break;
                case "thinking_login":
                    // userId is required here; without it getString throws, and the exception is
                    // rethrown.
                    m_ta.login(json.getString("userId"));
                    break;
                case "thinking_timeEvent":
                    m_ta.timeEvent(evtKey);
                    break;
                case "thinking_setSuperProperties":
                    m_ta.setSuperProperties(json);
                    break;
                case "thinking_unsetSuperProperty":
                    m_ta.unsetSuperProperty(evtKey);
                    break;
                case "thinking_clearSuperProperties":
                    m_ta.clearSuperProperties();
                    break;
                case "thinking_user_set":
                    m_ta.user_set(json);
                    break;
                case "thinking_user_setOnce":
                    m_ta.user_setOnce(json);
                    break;
                case "thinking_user_add":
                    m_ta.user_add(json);
                    break;
                case "thinking_user_delete":
                    m_ta.user_delete();
                    break;
                case "thinking_user_unset":
                    m_ta.user_unset(evtKey);
                    break;
                case "thinking_user_append":
                    m_ta.user_append(json);
                    break;
            }
        } catch (Throwable t) {
            // Rethrows the original Throwable unchanged, so callers see the JSONException itself
            // rather than a wrapper.
            throw sneakyThrow(t);
        }
    }

    @Override
    public void engineLoaded() {
        this.engineLoad = true;
    }

    @Override
    public String getChannel() {
        // Channel id as a decimal string, for example 14 becomes "14".
        int channelCode = U8SDK.getInstance().getCurrChannel();
        return "" + channelCode;
    }

    @Override
    public String getUpdateUrl(String updateUrl) {
        int channelCode = U8SDK.getInstance().getCurrChannel();
        // Appends the channel to the base, for example base "u" with channel 32 gives
        // "u/androidversion32".
        return updateUrl + "/androidversion" + channelCode;
    }

    @Override
    public void initSdk(Activity activity, SdkListener listener, HashMap<String, String> data) {
        this.m_listener = listener;
        this.m_activity = activity;

        // Entries are copied rather than the map kept, so later changes to the caller's HashMap
        // don't reach mData; a null key or value throws from the ConcurrentHashMap.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            mData.put(entry.getKey(), entry.getValue());
        }

        U8Platform.getInstance().init(activity, this);
    }

    @Override
    public void login(boolean autoLogin) {
        // Blocks new logins while startLoginPoll is polling for a token.
        if (this.loginLock) {
            UtilLog.e("laya", "sdk login lock");
            return;
        }
        // Auto login on channels 14 and 7 skips the platform entirely, and the game gets a failed
        // login whose payload is "closeauto".
        if (autoLogin) {
            int channelId = U8SDK.getInstance().getCurrChannel();
            if (channelId == 14 || channelId == 7) {
                m_listener.onSdkEvent("login", false, "closeauto");
                return;
            }
        }
        try {
            JSONObject json = new JSONObject();
            json.put("webview", mData.get("webview"));
            json.put("gameCore", mData.get("gameCore"));

            // Analytics JSON failures are logged and reported but never stop the login.
            m_ta.track("sdkStartLogin", json);
        } catch (JSONException e) {
            UtilLog.e("laya", "sdk login ta error1 " + e.toString());
            e.printStackTrace();
            Sentry.captureException(e);
        }

        // Marks a login as requested, so exactly one later result, success or failure, is reported
        // to the listener.
        loginFlag = true;
        U8Platform.getInstance().login(this.m_activity);
    }

    @Override
    public void logout(String logoutFlag) {
        try {
            JSONObject json = new JSONObject();
            json.put("webview", mData.get("webview"));
            json.put("gameCore", mData.get("gameCore"));

            m_ta.track("sdkLogout", json);
        } catch (JSONException e) {
            UtilLog.e("laya", "sdk logout ta error1 " + e.toString());
            e.printStackTrace();
            Sentry.captureException(e);
        }

        mLogoutFlag = logoutFlag;
        int channelId = U8SDK.getInstance().getCurrChannel();
        // On channel 33 the flag is forced to "restart" whatever the caller passed.
        if (channelId == 33) {
            mLogoutFlag = "restart";
        }

        onLocalLogout();
    }

    @Override
    public void onActivityDestroy(boolean realDestroy) {
        U8SDK.getInstance().onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        U8SDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onDestroy() {
        // Sends the last role record once more with data type 5 and drops it, so a second
        // onDestroy sends nothing.
        if (this.mPlayerData != null) {
            this.mPlayerData.setDataType(5);
            U8User.getInstance().submitExtraData(this.mPlayerData);
            this.mPlayerData = null;
        }
    }

    @Override
    public void onDisplayAnnouncement() {

    }

    @Override
    public void onExit() {
        this.onExitAppResult();
    }

    /**
     * Reports exit to the game. It is reached from the update dialogs, the back-key dialog's
     * neutral button, onExit and updateApk's default branch.
     */
    public void onExitAppResult() {
        this.m_listener.onSdkEvent("exit", true, "success");
    }

    /**
     * Receives the outcome of the init started in initSdk. Code 1 becomes a successful sdk_load
     * event and code 2 a failed one; any other code is only logged and tracked.
     */
    @Override
    public void onInitResult(int code, String msg) {
        UtilLog.d("laya", "init result.code:" + code + ";msg:" + msg);

        try {
            JSONObject json = new JSONObject();
            json.put("webview", mData.get("webview"));
            json.put("gameCore", mData.get("gameCore"));

            json.put("initResult", code);

            m_ta.track("sdkOnInitResult", json);
            // Tags later Sentry events with the webview and gameCore values from mData.
            Sentry.configureScope(scope -> {
                scope.setContexts("webview", mData.get("webview"));
                scope.setContexts("gameCore", mData.get("gameCore"));
            });
        } catch (JSONException e) {
            UtilLog.e("laya", "sdk login ta error1 " + e.toString());
            e.printStackTrace();
            Sentry.captureException(e);
        }

        switch (code) {
            case 1: {
                this.m_listener.onSdkEvent("sdk_load", true, "");
                UtilLog.d("laya", "onInitComplete: success");
                break;
            }

            case 2: {
                this.m_listener.onSdkEvent("sdk_load", false, "");
                UtilLog.d("laya", "onInitComplete: fail");
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onKeyBack() {
        // The platform runs this lambda when the game should show its own exit dialog. The
        // positive button and back both just close it; only the neutral button reports exit.
        U8Platform.getInstance().exitSDK(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
            builder.setTitle("退出确认");
            builder.setMessage("现在还早，要不要再玩一会？");
            builder.setCancelable(true);
            builder.setPositiveButton("好吧", (dialog, which) -> {

            });

            builder.setNeutralButton("一会再玩", (dialog, which) -> onExitAppResult());

            builder.show();
        });
    }

    /**
     * Shared by logout() and the platform's onLogout. It tracks the event, resubmits the last role
     * record with type 5, logs the analytics user out, then sends two events: a plain logout
     * success and an evt such as {"key":"logout","logoutFlag":"restart"}.
     */
    public void onLocalLogout() {
        UtilLog.d("laya", "onLogout:");
        try {
            JSONObject json = new JSONObject();
            json.put("webview", mData.get("webview"));
            json.put("gameCore", mData.get("gameCore"));

            m_ta.track("sdkOnLogout", json);
        } catch (JSONException e) {
            UtilLog.e("laya", "sdk onSwitchAccount ta error1 " + e.toString());
            e.printStackTrace();
            Sentry.captureException(e);
        }

        // Unlike onDestroy, mPlayerData is kept here, so a later logout or destroy submits it
        // again.
        if (this.mPlayerData != null) {
            this.mPlayerData.setDataType(5);
            U8User.getInstance().submitExtraData(this.mPlayerData);
        }

        m_ta.logout();
        this.m_listener.onSdkEvent("logout", true, "success");
        // The evt payload is a JSON string; if building it fails, the plain logout event has
        // already been sent.
        JSONObject json = new JSONObject();
        try {
            json.put("key", "logout");
            json.put("logoutFlag", mLogoutFlag);
            this.m_listener.onSdkEvent("evt", true, json.toString());
        } catch (JSONException e) {
            UtilLog.e("laya", "onLogout e." + e.getMessage());
            e.printStackTrace();
            Sentry.captureException(e);
        }
    }

    @Override
    public synchronized void onLoginResult(int code, UToken token) {
        UtilLog.d("laya", "onLoginResult:" + code);

        // Cancels a poll left from an earlier success, so only one timer ever delivers a token.
        // Its lock goes with it, so later login() calls are taken again.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            loginLock = false;
        }

        if (code == 4 && token != null) {
            this.uToken = token;
            this.startLoginPoll();
        } else {
            try {
                JSONObject json = new JSONObject();
                json.put("webview", mData.get("webview"));
                json.put("gameCore", mData.get("gameCore"));

                json.put("loginResult", code);

                m_ta.track("sdkOnLoginResult", json);
            } catch (JSONException e) {
                UtilLog.e("laya", "sdk login ta error1 " + e.toString());
                e.printStackTrace();
                Sentry.captureException(e);
            }

            UtilLog.d("laya", "==============xn login fail1111");
            // A result the game did not request (loginFlag false) stops here after being tracked.
            if (!loginFlag) {
                return;
            }

            loginFlag = false;
            this.m_listener.onSdkEvent("login", false, "fail");
        }
    }

    /**
     * Finishes a successful login from the timer thread. It tracks uid, token and channel, and if
     * login() is pending it sends a success payload for the game server. A null token is treated
     * as a failure and tracked with result code 5.
     */
    public synchronized void onLoginResultInner(UToken token) {
        UtilLog.d("laya", "onLoginResultInner:");

        // Stops the poll so the token is delivered once; being synchronized with onLoginResult,
        // the two never interleave.
        if (mTimer != null) {
            UtilLog.d("laya", "onLoginResultInner:000990000");
            mTimer.cancel();
            mTimer = null;
            loginLock = false;
        }

        UtilLog.d("laya", "onLoginResultInner: aaaaaaaaa");

        if (token == null) {
            UtilLog.d("laya", "onLoginResultInner: bbbbbbbb");
            try {
                JSONObject json = new JSONObject();
                json.put("webview", mData.get("webview"));
                json.put("gameCore", mData.get("gameCore"));

                json.put("loginResult", 5);

                m_ta.track("sdkOnLoginResult", json);
            } catch (JSONException e) {
                UtilLog.e("laya", "sdk login ta error1 " + e.toString());
                e.printStackTrace();
                Sentry.captureException(e);
            }

            UtilLog.d("laya", "==============xn login fail2222");
            if (!loginFlag) {
                UtilLog.d("laya", "onLoginResultInner: 111111");
                return;
            }

            UtilLog.d("laya", "onLoginResultInner: ccccccccc");
            loginFlag = false;
            this.m_listener.onSdkEvent("login", false, "fail");
            return;
        }

        UtilLog.d("laya", "onLoginResultInner: dddddddd");

        try {
            JSONObject json = new JSONObject();
            json.put("webview", mData.get("webview"));
            json.put("gameCore", mData.get("gameCore"));

            json.put("loginResult", 4);
            json.put("loginResultUid", token.getUserID());
            json.put("loginResultToken", token.getToken());
            json.put("loginResultChannelId", U8SDK.getInstance().getCurrChannel());

            m_ta.track("sdkOnLoginResult", json);
        } catch (JSONException e) {
            UtilLog.e("laya", "sdk login ta error1 " + e.toString());
            e.printStackTrace();
            Sentry.captureException(e);
        }

        // Same one-shot rule as failures: without a pending login() the success is tracked but not
        // forwarded.
        if (!loginFlag) {
            UtilLog.d("laya", "onLoginResultInner: 222222222");
            return;
        }

        UtilLog.d("laya", "onLoginResultInner: eeeeeeeee");
        loginFlag = false;

        String subChannelId = GameProxyApplication.getInstance().GetSubChannelId();
        int channel = U8SDK.getInstance().getCurrChannel();
        // Reports the platform's SDK user id, not the numeric user id, to U8Analytics.
        U8Analytics.getInstance().login(token.getSdkUserID());

        String loginUin = Integer.toString(token.getUserID());
        String loginToken = token.getToken();
        Sentry.configureScope(scope -> scope.setContexts("gameUserId", loginUin));

        JSONObject json = new JSONObject();

        UtilLog.d("laya", "onLoginResultInner: 3333333");

        try {
            // channelId, code and platform are fixed values. qudao joins channel and sub-channel
            // with a dot, for example channel 32 with sub-channel "5" gives "32.5".
            json.put("channelId", "2");
            json.put("openId", loginUin);
            json.put("loginTicket", loginToken);
            json.put("code", 0);
            json.put("platform", 1);
            // The analytics distinct id is sent as the device id, tying the game login to
            // analytics events.
            json.put("deviceId", m_ta.getDistinctId());
            json.put("qudao", channel + "." + subChannelId);
            this.m_listener.onSdkEvent("login", true, json.toString());
        } catch (JSONException e) {
            UtilLog.e("laya", "onLoginResult2 e." + e.getMessage());
            e.printStackTrace();
            Sentry.captureException(e);
        }

        UtilLog.d("laya", "onLoginResultInner: 4444444");
    }

    @Override
    public void onLogout() {
        this.onLocalLogout();
    }

    @Override
    public void onNewIntent(Intent intent) {
        U8SDK.getInstance().onNewIntent(intent);
    }

    @Override
    public void onPause(boolean realPause) {
        U8SDK.getInstance().onPause();
    }

    /**
     * Only 10 maps to success, and 11, 33 and 34 to failure; any other code sends no pay event at
     * all.
     */
    @Override
    public void onPayResult(int code, String msg) {
        UtilLog.d("laya", "pay result. code:" + code + ";msg:" + msg);
        switch (code) {
            case 10:
                this.m_listener.onSdkEvent("pay", true, "success");
                break;
            case 11:
            case 33:
            case 34:
                this.m_listener.onSdkEvent("pay", false, "fail");
                break;
            default:
                break;
        }
    }

    @Override
    public void onProductQueryResult(List<ProductQueryResult> list) {

    }

    @Override
    public void onRealnameResult(URealNameInfo info) {
        UtilLog.d("laya", "onRealnameResult");
        if (info.isRealname()) {
            this.m_listener.onSdkEvent("real_name", true, Integer.toString(info.getAge()));
        } else if (!U8Platform.getInstance().realNameRegister()) {
            this.m_listener.onSdkEvent("real_name", true, "30");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        U8SDK.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onRestart() {
        U8SDK.getInstance().onRestart();
    }

    @Override
    public void onResult(int code, String msg) {

    }

    @Override
    public void onResume(boolean realResume) {
        U8SDK.getInstance().onResume();
    }

    @Override
    public void onSinglePayResult(int code, U8Order order) {

    }

    @Override
    public void onStart() {
        U8SDK.getInstance().onStart();
    }

    @Override
    public void onStop() {
        U8SDK.getInstance().onStop();
    }

    @Override
    public void onSwitchAccount(UToken token) {
        UtilLog.d("laya", "onSwitchAccount:");
        try {
            JSONObject json = new JSONObject();
            json.put("webview", mData.get("webview"));
            json.put("gameCore", mData.get("gameCore"));

            m_ta.track("sdkOnSwitchAccount", json);
        } catch (JSONException e) {
            UtilLog.e("laya", "sdk onSwitchAccount ta error1 " + e.toString());
            e.printStackTrace();
            Sentry.captureException(e);
        }

        if (this.mPlayerData != null) {
            this.mPlayerData.setDataType(5);
            U8User.getInstance().submitExtraData(this.mPlayerData);
        }

        m_ta.logout();
        this.m_listener.onSdkEvent("logout", true, "success");
        JSONObject json = new JSONObject();
        try {
            json.put("key", "logout");
            json.put("logoutFlag", mLogoutFlag);
            this.m_listener.onSdkEvent("evt", true, json.toString());
        } catch (JSONException e) {
            UtilLog.e("laya", "onSwitchAccount e." + e.getMessage());
            e.printStackTrace();
            Sentry.captureException(e);
        }
    }

    @Override
    public void pay(String orderData) {
        UtilLog.d("laya", "==============talkingsdk LP_CZ " + orderData);
        try {
            JSONObject json = new JSONObject();
            json.put("webview", mData.get("webview"));
            json.put("gameCore", mData.get("gameCore"));

            m_ta.track("sdkPay", json);
        } catch (JSONException e) {
            UtilLog.e("laya", "sdk login ta error1 " + e.toString());
            e.printStackTrace();
            Sentry.captureException(e);
        }

        try {
            JSONObject json = new JSONObject(orderData);

            PayParams payParams = new PayParams();

            // Always one unit; the coin count comes from gameMoneyAmount.
            payParams.setBuyNum(1);
            payParams.setCoinNum(json.getInt("gameMoneyAmount"));
            // The game's own order id travels in the extension field so it comes back with the
            // order.
            payParams.setExtension(json.getString("myOrderId"));
            // Integer division by 100, for example 600 becomes 6.
            payParams.setPrice(json.getInt("productRealPrice") / 100);
            payParams.setProductId(json.getString("productId"));
            payParams.setProductName(json.getString("productName"));
            payParams.setProductDesc(json.getString("description"));
            payParams.setRoleId(json.getString("userRoleId"));
            payParams.setRoleLevel(json.getInt("userLevel"));
            payParams.setRoleName(json.getString("userRoleName"));
            payParams.setServerId(json.getString("userServerId"));
            payParams.setServerName(json.getString("userServerName"));
            payParams.setVip(json.getString("userGamerVip"));
            payParams.setPayNotifyUrl(json.getString("noticeUrl"));

            U8Platform.getInstance().pay(this.m_activity, payParams);
        } catch (JSONException e) {
            UtilLog.e("laya", "sdk pay error1 " + e.toString());
            e.printStackTrace();
            Sentry.captureException(e);
            this.m_listener.onSdkEvent("pay", false, "fail");
        }
    }

    @Override
    public void realNameRegister() {
        this.m_listener.onSdkEvent("real_name", true, "30");
    }

    @Override
    public void report(String infoStr) {
        UtilLog.d("laya", "==============xnsdk LP_buyProps " + infoStr);

        try {
            JSONObject step = new JSONObject(infoStr);

            String name = step.getString("key");

            if (step.getBoolean("isThinking")) {
                this.directReport(step);
            } else {
                // Each field starts from a default and is overridden only when present, so a
                // partial payload still yields a complete record.
                UserExtraData data = new UserExtraData();
                data.setRoleLevelUpTime(0);
                data.setVip("0");
                if (step.has("vip")) {
                    data.setVip("" + step.getInt("vip"));
                }
                data.setMoneyNum(0);
                if (step.has("cash")) {
                    data.setMoneyNum(step.getInt("cash"));
                }
                data.setRoleCreateTime(0);
                if (step.has("createTime")) {
                    data.setRoleCreateTime(step.getInt("createTime"));
                }
                data.setRoleID("");
                if (step.has("userId")) {
                    String userId = step.getString("userId");
                    data.setRoleID(userId);
                    Sentry.configureScope(scope -> scope.setContexts("userId", userId));
                }
                data.setRoleName("");
                if (step.has("userName")) {
                    String userName = step.getString("userName");
                    data.setRoleName(userName);
                    Sentry.configureScope(scope -> scope.setContexts("userName", userName));
                }
                data.setRoleLevel("0");
                if (step.has("level")) {
                    data.setRoleLevel(step.getString("level"));
                }
                data.setServerID(0);
                if (step.has("serverIndex")) {
                    int serverIndex = step.getInt("serverIndex");
                    data.setServerID(serverIndex);
                    Sentry.configureScope(scope -> scope.setContexts("serverIndex", "" + serverIndex));
                }
                data.setServerName("");
                if (step.has("serverName")) {
                    data.setServerName(step.getString("serverName"));
                }

                // Maps the key to a platform data type: selectedServer 1, createRole 2, startGame
                // 3, upLevel 4, restartApp 5. Other keys stay -1 and nothing is submitted or
                // stored.
                int _type = -1;
                switch (name) {
                    case "selectedServer":
                        _type = 0;
                        break;
                    case "createRole":
                        _type = 1;
                        break;
                    case "startGame":
                        _type = 2;
                        break;
                    case "upLevel":
                        _type = 3;
                        break;
                    case "restartApp":
                        _type = 4;
                        break;
                }

                boolean _submit = true;
                switch (_type) {
                    case 0:
                        data.setDataType(1);
                        // For server selection, role id and name are overwritten with "11" and
                        // "empty" whatever the payload sent.
                        data.setRoleID("11");
                        data.setRoleName("empty");
                        break;
                    case 1:
                        data.setDataType(2);
                        break;
                    case 2:
                        data.setDataType(3);
                        break;
                    case 3:
                        data.setDataType(4);
                        data.setRoleLevelUpTime(0);
                        // For example {"key":"upLevel","isThinking":false,"level":"12","time":360}
                        // submits data type 4 with level "12" and level-up time 360.
                        if (step.has("time")) {
                            data.setRoleLevelUpTime(step.getInt("time"));
                        }
                        break;
                    case 4:
                        data.setDataType(5);
                        break;
                    default:
                        _submit = false;
                }

                if (_submit) {
                    // Stored before posting so logout and destroy resubmit this latest record; the
                    // submission itself runs later on the main thread, and its failures are only
                    // logged.
                    this.mPlayerData = data;

                    m_Handler.post(() -> {
                        try {
                            U8User.getInstance().submitExtraData(data);
                        } catch (Exception e1) {
                            UtilLog.e("laya", "xnsdk2 e." + e1.getMessage());
                            Sentry.captureException(e1);
                        }
                    });
                }
            }
        } catch (JSONException e) {
            UtilLog.e("laya", "xnsdk e." + e.getMessage());
            Sentry.captureException(e);
        }
    }

    @Override
    public void setData(String key, String value) {
        if (mData == null) {
            return;
        }

        mData.put(key, value);

        Sentry.configureScope(scope -> scope.setContexts("getdns", value));
    }

    @Override
    public boolean updateApk(String downUrl) {
        String url = "";
        String marketPkg = "";
        String marketCls = "";
        int channelId = U8SDK.getInstance().getCurrChannel();
        String ownPackage = this.m_activity.getPackageName();
        switch (channelId) {
            case 14:
                marketPkg = "com.huawei.appmarket";
                marketCls = "com.huawei.appmarket.service.externalapi.view.ThirdApiActivity";
                url = "market://details?id=" + ownPackage;
                break;
            case 32:
                marketPkg = "com.heytap.market";
                marketCls = "com.heytap.market.oaps.compatibility.WebBridgeCompatibleActivity";
                url = "market://details?id=" + ownPackage;
                break;
            case 46:
                ownPackage = "YOUR_MIGU_GAME_ID";
                marketPkg = "cn.emagsoftware.gamehall";
                marketCls = "cn.emagsoftware.gamehall.router.SchemeFilterActivity";
                url = "youplay://gamedetail?gameid=" + ownPackage;
                break;
            case 33:
                marketPkg = "com.tencent.android.qqdownloader";
                marketCls = "com.tencent.pangu.link.SplashActivity";
                url = "market://details?id=" + ownPackage;
                break;
            case 24:
            case 83:
                // A non-empty URL is opened and true returned; otherwise the contact-support
                // notice is shown and false returned.
                if (downUrl != null && !downUrl.equals("")) {
                    this.downloadApk(downUrl);
                    return true;
                } else {
                    this.defaultMarketNotice("请联系客服");
                    return false;
                }
            case 55:
                marketPkg = "com.m4399.gamecenter";
                marketCls = "com.m4399.gamecenter.controllers.shift.SchemeSingleTaskActivity";
                ownPackage = "YOUR_4399_GAME_ID";
                url = "m4399://gameDetail?gameId=" + ownPackage;
                break;
            case 63:
                marketPkg = "com.tencent.southpole.appstore";
                marketCls = "com.tencent.southpole.appstore.activity.SplashActivity";
                url = "market://details?id=" + ownPackage;
                break;
            case 65:
                marketPkg = "com.join.android.app.mgsim.wufun";
                marketCls = "com.join.mgps.activity.LinkProxyActivity_";
                url = "market://details?id=" + ownPackage;
                break;
            case 57:
                marketPkg = "com.bbk.appstore";
                marketCls = "com.bbk.appstore.router.ui.jump.JumpActivity";
                url = "market://details?id=" + ownPackage;
                break;
            case 59:
                marketPkg = "cn.ninegame.gamemanager.yz";
                marketCls = "cn.ninegame.gamemanager.business.common.activity.PullUpActivity";
                url = "market://details?id=" + ownPackage;
                break;
            case 58:
                marketPkg = "com.xiaomi.market";
                marketCls = "com.xiaomi.market.ui.JoinActivity";
                url = "market://details?id=" + ownPackage;
                break;
            case 62:
                ownPackage = "YOUR_BILIBILI_GAME_ID";
                marketPkg = "tv.danmaku.bili";
                marketCls = "tv.danmaku.bili.ui.intent.IntentHandlerActivity";
                url = "bilibili://game_center/detail?id=" + ownPackage;
                break;
            case 7:
            case 10:
                if (downUrl != null && !downUrl.equals("")) {
                    this.downloadApk(downUrl);
                    return true;
                } else {
                    this.defaultMarketNotice("请联系客服");
                    return false;
                }
            case 56:
                marketPkg = "com.meta.box";
                marketCls = "com.meta.box.SplashActivity";
                ownPackage = "YOUR_233_GAME_ID";
                url = "metaapp://233xyx/detail/game?funId=5&clickTime=0&info={}&key_game_id=" + ownPackage;
                break;
            case 34:
                marketPkg = "com.qihoo.appstore";
                marketCls = "com.qihoo.appstore.home.LauncherActivity";
                url = "market://details?id=" + ownPackage;
                break;
            case 64:
                this.defaultMarketNotice("请前往mumu应用商店更新");
                return false;
            // Other channels report exit to the game first, then try the generic market URI.
            default:
                this.onExitAppResult();
                url = "market://details?id=" + ownPackage;
                break;
        }
        // The explicit component limits the intent to that store activity. If startActivity
        // throws, the generic market fallback runs and the method still returns true.
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setClassName(marketPkg, marketCls);
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.m_activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            UtilLog.e("laya", "updateApkMarket e." + e.getMessage());
            this.defaultGotoMarket();
            return true;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original Throwable is thrown unchanged;
        // declaring a RuntimeException return lets callers write throw sneakyThrow(t) to satisfy
        // flow analysis.
        throw (T) thrown;
    }

}
