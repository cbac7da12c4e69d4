/*
 * Robolectric tests that drive the game's channel jobs through Market.callFunc as the web page
 * would. They read back the scripts the Java side evaluates in the page's WebView. Each test
 * starts MainActivity and clicks through the privacy confirmation until the SDK is loaded and the
 * version check has passed. It then calls a job, runs the main looper task by task and picks out
 * that job's callBackToJS reply. Channel behaviour comes from ChannelService; the tests read its
 * recorded pay and role data and switch its paid flag.
 */
package com.jallabex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jallabex.base.SdkListener;
import com.jallabex.pjj.R;
import com.u8.sdk.SDKParams;
import com.u8.sdk.U8SDK;
import com.u8.sdk.U8PlatformTest;
import com.u8.sdk.UserExtraData;
import com.u8.sdk.channel.ChannelService;
import com.u8.sdk.utils.ResourceHelper;
import com.u8.sdk.verify.UToken;

import eldetia.game.Market.Market;

import engine.GameCore;

import game.Host;
import game.MainActivity;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The channel jobs as the game page calls them through Market.callFunc, with the page's replies. */
@RunWith(RobolectricTestRunner.class)
public class MarketJobsTest {

    /**
     * Rebuilt before every test by startGameAndAgree.
     */
    private ActivityController<MainActivity> game;
    /**
     * Distinct scripts evaluated since the last call, in order; run appends to it and call clears
     * it.
     */
    private final List<String> scripts = new ArrayList<>();
    /**
     * The script last recorded, so run keeps a script only when it changes; the same script twice
     * in a row counts once.
     */
    private String last;

    @Before
    public void startGameAndAgree() throws Exception {
        game = Robolectric.buildActivity(MainActivity.class).setup();
        // At most 50 rounds of 100 ms looper time, about five seconds, until both the SDK-loaded
        // flag and the version check hold.
        for (int i = 0; i < 50 && !(GameCore.getInstance().sdkLoad && Host.versionChecked(game.get())); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // A showing dialog that holds the confirm content view is the prompt to agree to;
                // clicking its ok button lets init finish.
                if (d.isShowing() && ResourceHelper.getViewByWindow(d.getWindow(), "R.id.u8_x_confim_content") != null) {
                    ResourceHelper.getViewByWindow(d.getWindow(), "R.id.u8_x_confim_ok").performClick();
                }
            }
            // The real sleep lets work on other threads progress between looper rounds.
            Thread.sleep(20);
        }
        // Fails the setup when 50 rounds pass without both conditions.
        assertTrue(GameCore.getInstance().sdkLoad && Host.versionChecked(game.get()));
    }

    private WebView page() {
        // The game page is the WebView child of the layer view group; other children are skipped.
        ViewGroup layer = game.get().findViewById(R.id.layer);
        for (int i = 0; i < layer.getChildCount(); i++) {
            if (layer.getChildAt(i) instanceof WebView) {
                return (WebView) layer.getChildAt(i);
            }
        }
        throw new AssertionError("no game page");
    }

    /** Runs the main thread's due tasks one by one, keeping each script the page is given. */
    private void run() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!main.isIdle()) {
            // One task at a time, because the shadow keeps only the last evaluated script; running
            // everything at once would lose replies overwritten by later scripts.
            main.runOneTask();
            String s = shadowOf(page()).getLastEvaluatedJavascript();
            if (s != null && !s.equals(last)) {
                scripts.add(s);
                last = s;
            }
        }
    }

    private void call(String fn, String arg) {
        // Evaluating an empty script and setting last to empty means a new reply equal to the
        // previous job's reply still counts as a change and is recorded.
        page().evaluateJavascript("", null);
        last = "";
        scripts.clear();
        // The argument is sent as a JSON array string holding that one value.
        Market.callFunc(fn, new JSONArray().put(arg).toString());
    }

    /** The page script, waited for, that holds the given text. */
    private String await(String part) throws Exception {
        // Up to 250 rounds with 20 ms sleeps, about five seconds of real time.
        for (int i = 0; i < 250; i++) {
            run();
            for (String s : scripts) {
                // The first recorded script holding the text wins, even if later ones match too.
                if (s.contains(part)) {
                    return s;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no page script with " + part + " in " + scripts);
    }

    /** The arguments of window.jsBriage.callBackToJS(...). */
    private static JSONArray args(String script) throws Exception {
        // Puts the text between the first '(' and the last ')' in brackets and parses it as a JSON
        // array; the tests read index 1 as the job name and index 2 as its reply.
        return new JSONArray("[" + script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')) + "]");
    }

    private JSONObject loginReply(String arg) throws Exception {
        call("LP_Login", arg);
        // The login reply is itself a JSON string in the third argument.
        return new JSONObject(args(await("\"LP_Login\"")).getString(2));
    }

    @Test
    public void loginRepliesReachThePage() throws Exception {
        U8SDK u8 = U8SDK.getInstance();
        // Splitting the analytics event log on the login event code gives one more piece per login
        // report, so a single new report raises the count by exactly one.
        int logins = U8PlatformTest.niuDataEvents().split("\"event_code\":\"login\"").length;
        JSONObject reply = loginReply("{}");
        assertEquals(logins + 1, U8PlatformTest.niuDataEvents().split("\"event_code\":\"login\"").length);
        // A second channel login for the same SSID is expected to return the same guest account
        // the reply carries.
        UToken guest = ChannelService.getInstance().login(u8.getSSID());
        assertEquals(0, reply.getInt("code"));
        assertEquals(Integer.toString(guest.getUserID()), reply.getString("openId"));
        assertEquals(guest.getToken(), reply.getString("loginTicket"));
        // qudao is the current channel and the sub-channel name joined by a dot.
        assertEquals(u8.getCurrChannel() + "." + u8.getSubChannelName(), reply.getString("qudao"));

        SDKParams params = u8.getSDKParams();
        // On channels 14 and 7 an auto login is answered with -100, while on channel 1 a non-auto
        // login succeeds with 0.
        for (String channel : new String[]{"14", "7"}) {
            params.put("U8_CHANNEL", channel);
            assertEquals(-100, loginReply("{\"auto\":true}").getInt("code"));
        }
        params.put("U8_CHANNEL", "1");
        assertEquals(0, loginReply("{\"auto\":false}").getInt("code"));

        // Without an SSID the reply code is -1.
        u8.setSSID(null);
        assertEquals(-1, loginReply("{}").getInt("code"));
    }

    @Test
    public void logoutRepliesThenSendsTheFlag() throws Exception {
        call("LP_Logout", "restart");
        // The argument given to LP_Logout comes back as logoutFlag inside the sdkMessage event.
        String evt = await("sdkMessage");
        assertTrue(evt, evt.contains("\"logoutFlag\":\"restart\""));
        // The reply must be the script just before the event, so the job answers before it sends
        // the flag.
        JSONArray reply = args(scripts.get(scripts.indexOf(evt) - 1));
        assertEquals("LP_Logout", reply.getString(1));
        assertEquals(0, new JSONObject(reply.getString(2)).getInt("code"));
    }

    @Test
    public void payUsesTheOrderAndAnswersUnpaid() throws Exception {
        // The recorded pay must carry productId, a price of 6 and myOrderId as its extension.
        JSONObject order = new JSONObject("{\"gameMoneyAmount\":60,\"myOrderId\":\"o-1\",\"productRealPrice\":650,"
                + "\"productId\":\"p6\",\"productName\":\"gems\",\"description\":\"d\",\"userRoleId\":\"r\",\"userLevel\":3,"
                + "\"userRoleName\":\"n\",\"userServerId\":\"s\",\"userServerName\":\"sn\",\"userGamerVip\":\"0\","
                + "\"noticeUrl\":\"http://127.0.0.1/notify\"}");
        ChannelService channel = ChannelService.getInstance();
        call("LP_CZ", order.toString());
        // The channel is not in paid mode, so the reply is fail, though the pay still reached the
        // channel.
        assertEquals("fail", args(await("\"LP_CZ\"")).getString(2));
        assertEquals("p6 6 o-1", channel.getLastPay().getProductId() + " " + channel.getLastPay().getPrice()
                + " " + channel.getLastPay().getExtension());

        // Paid mode makes the channel's pay succeed; the finally restores unpaid so other tests
        // are unaffected.
        channel.setPaid(true);
        try {
            call("LP_CZ", order.toString());
            assertEquals("success", args(await("\"LP_CZ\"")).getString(2));
            Object paid = channel.getLastPay();
            // Without noticeUrl the job answers fail and never reaches the channel, so the last
            // pay stays the same object.
            order.remove("noticeUrl");
            call("LP_CZ", order.toString());
            assertEquals("fail", args(await("\"LP_CZ\"")).getString(2));
            assertSame(paid, channel.getLastPay());
        } finally {
            channel.setPaid(false);
        }
    }

    @Test
    public void roleReportsCarryTheirDataType() throws Exception {
        ChannelService channel = ChannelService.getInstance();
        // createRole must give data type 2, with role id from userId, role level from level and
        // server id from serverIndex.
        call("LP_buyProps", "{\"key\":\"createRole\",\"isThinking\":false,\"userId\":\"r7\",\"level\":\"3\",\"serverIndex\":2}");
        run();
        UserExtraData role = channel.getLastRoleData();
        assertEquals("2 r7 3 2", role.getDataType() + " " + role.getRoleID() + " " + role.getRoleLevel() + " " + role.getServerID());

        // selectedServer must give type 1 with role id 11, whatever userId is passed.
        call("LP_buyProps", "{\"key\":\"selectedServer\",\"isThinking\":false,\"userId\":\"r7\"}");
        run();
        role = channel.getLastRoleData();
        assertEquals("1 11", role.getDataType() + " " + role.getRoleID());
        String events = U8PlatformTest.niuDataEvents();
        // The analytics log needs a register line holding role id 11; (?s) lets .* span lines
        // while [^\n]* keeps the match inside one line.
        assertTrue(events, events.matches("(?s).*\"register\"[^\\n]*\"roleID\":\"11\".*"));

        // An unknown key sends no role data, so the last role stays the same object.
        call("LP_buyProps", "{\"key\":\"other\",\"isThinking\":false}");
        run();
        assertSame(role, channel.getLastRoleData());

        // Leaving the game resends the last role as type 5.
        game.pause().stop().destroy();
        assertEquals(5, channel.getLastRoleData().getDataType());
    }

    @Test
    public void enterBbsAnswersNotVerified() throws Exception {
        // The reply is the bare string 30, not a JSON object.
        call("LP_enterBBS", "");
        JSONArray reply = args(await("\"LP_enterBBS\""));
        assertEquals("30", reply.getString(2));
    }

    private AlertDialog exitDialog() {
        // The back key is sent straight to onKeyDown; the dialog is picked by type, showing state
        // and exact title text.
        game.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog && "退出确认".contentEquals(((ShadowAlertDialog) shadowOf(d)).getTitle())) {
                return (AlertDialog) d;
            }
        }
        throw new AssertionError("no exit dialog");
    }

    @Test
    public void backKeyAsksAndLeavingSendsOnAppClose() throws Exception {
        // The positive button keeps the game running, so the activity is not finishing.
        exitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run();
        assertFalse(game.get().isFinishing());

        AlertDialog ask = exitDialog();
        // Reset as in call, so the close event is recorded even if it equals an earlier script.
        page().evaluateJavascript("", null);
        last = "";
        SecurityManager before = System.getSecurityManager();
        // This security manager turns System.exit into a SecurityException so the game's exit
        // cannot end the test JVM; the empty checkPermission allows restoring the previous manager
        // afterwards.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The neutral button is the leave choice, which finishes the activity and exits.
            ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            run();
        } catch (RuntimeException exitStopped) {
            // the game's System.exit, kept from ending the test run
        } finally {
            System.setSecurityManager(before);
        }
        // The activity must be finishing, and the page must still have received onAppClose.
        assertTrue(game.get().isFinishing());
        await("sdkMessage('onAppClose')");
    }

    @Test
    public void updateApkPerChannel() throws Exception {
        List<String> events = new ArrayList<>();
        Sdk sdk = Sdk.getInstance();
        // The listener records only event names; scripts passed to runViewJS are ignored.
        sdk.initSdk(game.get(), new SdkListener() {
            @Override
            public void runViewJS(String script) {
            }

            @Override
            public void onSdkEvent(String event, Boolean ok, String msg) {
                events.add(event);
            }
        }, new HashMap<>());
        SDKParams params = U8SDK.getInstance().getSDKParams();
        String own = "market://details?id=" + game.get().getPackageName();

        // On channel 14 an empty url still opens the store page for the game's own package, in the
        // store app expected for that channel.
        params.put("U8_CHANNEL", "14");
        assertTrue(sdk.updateApk(""));
        Intent store = shadowOf(game.get()).getNextStartedActivity();
        assertEquals("com.huawei.appmarket " + own, store.getComponent().getPackageName() + " " + store.getDataString());

        params.put("U8_CHANNEL", "24");
        // Channel 24 opens the given url directly; an empty url returns false and shows an alert
        // carrying the expected message.
        assertTrue(sdk.updateApk("http://127.0.0.1/new.apk"));
        assertEquals("http://127.0.0.1/new.apk", shadowOf(game.get()).getNextStartedActivity().getDataString());
        assertFalse(sdk.updateApk(""));
        assertEquals("请联系客服", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // On channel 1 the listener has heard no event before updateApk, then hears exactly one
        // exit event, and the store page opens with no store app set.
        params.put("U8_CHANNEL", "1");
        assertTrue(events.isEmpty());
        assertTrue(sdk.updateApk(""));
        assertEquals(Arrays.asList("exit"), events);
        assertEquals(own, shadowOf(game.get()).getNextStartedActivity().getDataString());
    }
}
