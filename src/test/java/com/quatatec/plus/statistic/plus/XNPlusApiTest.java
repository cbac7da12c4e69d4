/*
 * Covers the public event API as seen in the uploaded JSON, the added-parameters callback, and the
 * switch to release mode with encrypted bodies. Events are stored through api, flushOne uploads
 * all of them in one body, and byCode finds each event by event_code without relying on the
 * array's order. Requests reach the collector through the url that startSdk put in the metadata;
 * takeAllRequests is not used here.
 */
package com.quatatec.plus.statistic.plus;

import static com.quatatec.plus.statistic.StatCollector.drain;
import static com.quatatec.plus.statistic.StatCollector.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.quatatec.plus.statistic.StatCollector;
import com.quatatec.plus.statistic.core.ConfigManager;
import com.quatatec.plus.statistic.e.EventReporter;
import com.quatatec.plus.statistic.util.Logger;
import com.quatatec.plus.statistic.utils.XNPermissionType;
import com.u8.sdk.NiuDataPlusAPI;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class XNPlusApiTest {

    private StatCollector collector;
    private Application app;
    /**
     * Typed as XNPlusApi, so only that interface's methods are exercised.
     */
    private final XNPlusApi api = NiuDataPlusAPI.getInstance();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        collector = new StatCollector();
        collector.startSdk(app);
    }

    @After
    public void tearDown() {
        collector.close();
    }

    /**
     * Builds a one-entry mutable map to pass as event extras.
     */
    private static HashMap<String, Object> map(String key, Object value) {
        HashMap<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /**
     * Uploads every stored row with the reason test and returns the next body, or null after ten
     * seconds.
     */
    private JSONObject flushOne() throws Exception {
        EventReporter.getInstance().flush("test");
        return collector.nextJson();
    }

    /**
     * Returns the first event whose event_code matches; the failure message includes the whole
     * array.
     */
    private static JSONObject byCode(JSONArray events, String code) throws Exception {
        for (int i = 0; i < events.length(); i++) {
            if (code.equals(events.getJSONObject(i).getString("event_code"))) {
                return events.getJSONObject(i);
            }
        }
        throw new AssertionError("no event " + code + " in " + events);
    }

    @Test
    public void eachEventKindReachesTheCollectorWithItsFields() throws Exception {
        // Set before any event, so user_id is stamped on each event and the other values appear in
        // the upload's common section.
        XNPlusConfigApi.getInstance().setUserId("u1").setSSID("ss1").setAppId("app9")
                .setMarketName("g100-c2").setProductName("pjj").setChannelName("official");
        api.onRegister(map("k", "v"));
        api.onLogin(null);
        api.onCustom("level", map("k", "v"));
        api.onShow("s1", null);
        api.onSlide("sl1", null);
        api.onClick("cl1", map("element_type", "button"));
        // Calls with an empty or null code store nothing, as the row count below confirms.
        api.onShow("", null);
        api.onSlide(null, null);
        api.onClick("", null);
        api.onCustom("", null);
        api.onPaySuccess(6f, map("orderID", "o1"));
        String[] ads = {"ad_request", "ad_request_result", "ad_show", "ad_close", "ad_finish", "ad_click"};
        api.onAdRequest(map("ad_id", "a1"));
        api.onAdRequestResult(null);
        api.onAdShow(null);
        api.onAdClose(null);
        api.onAdFinish(null);
        api.onAdClick(null);
        api.onMonitorStart("home");
        // Robolectric's clock is moved forward between start and end, so the durations are exactly
        // 1500 and 700 ms.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        api.onMonitorEnd("home", null);
        api.onViewPageStart("p1");
        ShadowSystemClock.advanceBy(Duration.ofMillis(700));
        api.onViewPageEnd("p1", "p0", null);
        api.onGrand(new XNPermissionType("android.permission.CAMERA", "camera"), true);
        // Twenty-two calls leave 17 rows: the four empty or null codes and onMonitorStart store
        // nothing, while page_start does.
        assertEquals(17, rows());

        JSONObject upload = flushOne();
        JSONArray events = upload.getJSONArray("events");
        assertEquals(17, events.length());
        JSONObject register = byCode(events, "register");
        // The SDK fills in register's event_name; the caller never passes one.
        assertEquals("\u6ce8\u518c", register.getString("event_name"));
        assertEquals("v", register.getJSONObject("extra_event_map").getString("k"));
        assertEquals("u1", register.getString("user_id"));
        // login is stored with event_type custom, not a type of its own.
        assertEquals("custom", byCode(events, "login").getString("event_type"));
        assertEquals("v", byCode(events, "level").getJSONObject("extra_event_map").getString("k"));
        assertEquals("show", byCode(events, "s1").getString("event_type"));
        assertEquals("slide", byCode(events, "sl1").getString("event_type"));
        assertEquals("button", byCode(events, "cl1").getString("element_type"));
        JSONObject pay = byCode(events, "pay_success").getJSONObject("extra_event_map");
        // 6f becomes 6.0 as pay_success_amount, currency is set to RMB without the caller passing
        // it, and the caller's orderID stays in extra_event_map.
        assertEquals(6.0, pay.getDouble("pay_success_amount"), 0.0);
        assertEquals("RMB", pay.getString("currency"));
        assertEquals("o1", pay.getString("orderID"));
        for (String ad : ads) {
            assertEquals("advert", byCode(events, ad).getString("event_type"));
        }
        // Like element_type on the click, ad_id from the extras map is lifted to a top-level field
        // of the event.
        assertEquals("a1", byCode(events, "ad_request").getString("ad_id"));
        JSONObject monitor = byCode(events, "monitor_end");
        assertEquals("home", monitor.getString("module_id"));
        assertEquals(1500, monitor.getLong("loading_time"));
        assertEquals("p1", byCode(events, "page_start").getString("page_id"));
        JSONObject pageEnd = byCode(events, "page_end");
        assertEquals(700, pageEnd.getLong("browse_time"));
        assertEquals("p0", pageEnd.getString("source_page_id"));
        JSONObject grant = byCode(events, "app_grant");
        assertEquals("android.permission.CAMERA", grant.getString("permission"));
        // A granted permission is recorded as the string 1, and the description goes into
        // extra_event_map.
        assertEquals("1", grant.getString("permission_result"));
        assertEquals("camera", grant.getJSONObject("extra_event_map").getString("permission_description"));

        // app_id, market_name and product_name sit at the top of common, while ssid and
        // channel_name go under common.extra.
        JSONObject common = upload.getJSONObject("common");
        assertEquals("app9", common.getString("app_id"));
        assertEquals("g100-c2", common.getString("market_name"));
        assertEquals("pjj", common.getString("product_name"));
        assertEquals("ss1", common.getJSONObject("extra").getString("ssid"));
        assertEquals("official", common.getJSONObject("extra").getString("channel_name"));
        // getDeviceJson exposes the same configured values along with the app's package name.
        JSONObject device = new JSONObject(api.getDeviceJson());
        assertEquals("app9", device.getString("app_id"));
        assertEquals("g100-c2", device.getString("market_name"));
        assertEquals(app.getPackageName(), device.getString("app_package_name"));
    }

    @Test
    public void addedParametersJoinEveryEventButEventKeysWin() throws Exception {
        // The callback adds its entries to every event's extra map.
        XNPlusConfigApi.getInstance().setAddParametersCallBack(map -> {
            map.put("k", "callback");
            map.put("level", 3);
        });
        api.onCustom("c1", map("k", "event"));
        api.onCustom("c2", null);
        JSONArray events = flushOne().getJSONArray("events");
        JSONObject first = byCode(events, "c1").getJSONObject("extra_event_map");
        // When both set the same key, the event's own value wins; keys that only the callback
        // sets, such as level, are still added.
        assertEquals("event", first.getString("k"));
        assertEquals(3, first.getInt("level"));
        assertEquals("callback", byCode(events, "c2").getJSONObject("extra_event_map").getString("k"));
    }

    @Test
    public void configApiSwitchesLogAndUploadMode() throws Exception {
        XNPlusConfigApi config = XNPlusConfigApi.getInstance();
        ShadowLog.clear();
        // In debug mode a single info call writes one log line under the tag XNPlus.
        Logger.info("on");
        assertEquals(1, ShadowLog.getLogsForTag("XNPlus").size());

        // With no stored override, release mode turns logging off, so the second info call adds
        // nothing.
        config.setUploadUrlMode(XNPlusUploadMode.MODE_RELEASE);
        assertFalse(ConfigManager.getInstance().getConfigInfo().logEnabled);
        Logger.info("off");
        assertEquals(1, ShadowLog.getLogsForTag("XNPlus").size());
        // A stored xn_key_open_log true in xn_plus_store turns logging back on at the next switch
        // to release mode, so that flag is read on every setUploadUrlMode.
        app.getSharedPreferences("xn_plus_store", 0).edit().putBoolean("xn_key_open_log", true).commit();
        config.setUploadUrlMode(XNPlusUploadMode.MODE_RELEASE);
        assertTrue(ConfigManager.getInstance().getConfigInfo().logEnabled);

        api.onCustom("secret", null);
        EventReporter.getInstance().flush("test");
        String body = collector.bodies.poll(10, java.util.concurrent.TimeUnit.SECONDS);
        // In release mode the body is Base64 text, not JSON; the test decodes it with NO_WRAP and
        // decrypts it with AES in ECB mode with PKCS5 padding to recover the upload.
        assertFalse(body.startsWith("{"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("pjlVMSfanFzsHzp1".getBytes(StandardCharsets.UTF_8), "AES"));
        JSONObject upload = new JSONObject(new String(cipher.doFinal(Base64.decode(body, Base64.NO_WRAP)), StandardCharsets.UTF_8));
        assertEquals("secret", upload.getJSONArray("events").getJSONObject(0).getString("event_code"));
        // The default success reply removes the row even though the body was encrypted.
        drain();
        assertEquals(0, rows());
    }
}
