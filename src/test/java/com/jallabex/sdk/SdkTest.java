/*
 * Drives Sdk through its public calls on Robolectric and reads the resulting events from a
 * TdCollector. setUp resets the collector with restartApp, initializes Sdk on a test activity with
 * four device fields and a listener that does nothing, and idles the main looper so posted startup
 * work finishes before any test runs. Each test then calls Sdk and asks the collector with until
 * for named events, which come back as a map from event name to JSON. The checks cover the init
 * fields, super properties, the account id and user operations on those events, and tearDown
 * closes the collector.
 */
package com.jallabex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.jallabex.TdCollector;
import com.jallabex.base.SdkListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {

    private TdCollector td;
    private Sdk sdk;

    @Before
    public void setUp() throws Exception {
        td = new TdCollector();
        // The collector is reset before a new Sdk exists, so every Sdk built below starts after
        // this reset.
        td.restartApp();
        sdk = new Sdk();
        // Every event is later expected to carry these four values in its properties; for example,
        // webview and gameCore joined with a slash give chrome-120/conch.
        HashMap<String, String> data = new HashMap<>();
        data.put("webview", "chrome-120");
        data.put("gameCore", "conch");
        data.put("memory", "2048");
        data.put("isSimulator", "false");
        sdk.initSdk(Robolectric.buildActivity(Activity.class).setup().get(), new SdkListener() {
            @Override
            public void runViewJS(String script) {
            }

            @Override
            public void onSdkEvent(String event, Boolean isSuccess, String msg) {
            }
        }, data);
        // Runs the work that initSdk posted to the main looper, so each test begins with
        // initialization complete.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        td.close();
    }

    @Test
    public void sdkStepEventsCarryWebviewAndGameCore() throws Exception {
        // Six calls give seven step events, because logout yields both sdkLogout and sdkOnLogout;
        // init reports code 1 and login reports code 5 with a null payload.
        sdk.onInitResult(1, "");
        sdk.login(false);
        sdk.onLoginResult(5, null);
        sdk.pay("{}");
        sdk.onSwitchAccount(null);
        sdk.logout("");
        // The work these calls posted must run before the collector is asked for the events.
        shadowOf(Looper.getMainLooper()).idle();
        String[] steps = {"sdkOnInitResult", "sdkStartLogin", "sdkOnLoginResult", "sdkPay",
                "sdkOnSwitchAccount", "sdkLogout", "sdkOnLogout"};
        Map<String, JSONObject> got = td.until(steps);
        for (String step : steps) {
            // A step absent from the map throws a NullPointerException here, not an assertion
            // failure; the step name is the assertion message, so a mismatch names the event.
            JSONObject p = got.get(step).getJSONObject("properties");
            assertEquals(step, "chrome-120/conch", p.getString("webview") + "/" + p.getString("gameCore"));
        }
    }

    @Test
    public void thinkingReportsReachTheCollector() throws Exception {
        // A value set with setData must appear in the properties of later tracked events, as the
        // getdns check below shows.
        sdk.setData("getdns", "8.8.4.4");
        // These three reports set up state for the battle track: a super property lvl of 3, the
        // account id u1, and a timer started on battle, which is why #duration is expected.
        report("thinking_setSuperProperties", null, "\"lvl\":3");
        report("thinking_login", null, "\"userId\":\"u1\"");
        report("thinking_timeEvent", "battle", null);
        report("thinking_track", "battle", "\"win\":true");
        // The battle event must merge the init fields, the setData value, the super property and
        // its own win flag into one properties object, and must drop the wrapper fields key,
        // isThinking and evtKey.
        JSONObject e = td.until("battle").get("battle");
        JSONObject p = e.getJSONObject("properties");
        assertEquals("u1", e.getString("#account_id"));
        assertEquals("chrome-120 conch 2048 false 8.8.4.4 3 true", p.getString("webview") + " "
                + p.getString("gameCore") + " " + p.getString("memory") + " " + p.getString("isSimulator")
                + " " + p.getString("getdns") + " " + p.getInt("lvl") + " " + p.getBoolean("win"));
        assertTrue(p.has("#duration"));
        assertFalse(p.has("key") || p.has("isThinking") || p.has("evtKey"));

        report("thinking_unsetSuperProperty", "lvl", null);
        // firstCheckId is moved out of the properties into the top-level #first_check_id, and lvl
        // is absent because it was unset just before.
        report("thinking_trackFirstEvent", "firstPay", "\"firstCheckId\":\"c1\"");
        e = td.until("firstPay").get("firstPay");
        p = e.getJSONObject("properties");
        assertEquals("c1", e.getString("#first_check_id"));
        assertEquals("conch 8.8.4.4", p.getString("gameCore") + " " + p.getString("getdns"));
        assertFalse(p.has("lvl") || p.has("firstCheckId"));

        report("thinking_clearSuperProperties", null, null);
        report("thinking_track", "afterClear", null);
        assertFalse(td.until("afterClear").get("afterClear").getJSONObject("properties").has("subChannelId"));

        // Each user operation arrives as an event named without the prefix; delete arrives as
        // user_del and still carries the account id u1 from the earlier login.
        report("thinking_user_set", null, "\"gold\":1");
        report("thinking_user_setOnce", null, "\"gold\":2");
        report("thinking_user_add", null, "\"gold\":3");
        report("thinking_user_append", null, "\"gold\":4");
        report("thinking_user_unset", "gold", null);
        report("thinking_user_delete", null, null);
        Map<String, JSONObject> ops = td.until("user_set", "user_setOnce", "user_add", "user_append",
                "user_unset", "user_del");
        assertEquals(3, ops.get("user_add").getJSONObject("properties").getInt("gold"));
        assertEquals(4, ops.get("user_append").getJSONObject("properties").getInt("gold"));
        // After an unset, the properties still name the key that was removed.
        assertTrue(ops.get("user_unset").getJSONObject("properties").has("gold"));
        assertEquals("u1", ops.get("user_del").getString("#account_id"));
    }

    /**
     * Builds the JSON that Sdk.report parses: key and isThinking are always present, evtKey only
     * when it is non-null, and props is spliced in raw, so it must already be valid members. For
     * example, ("thinking_track", "battle", "\"win\":true") sends
     * {"key":"thinking_track","isThinking":true,"evtKey":"battle","win":true}.
     */
    private void report(String key, String evtKey, String props) {
        sdk.report("{\"key\":\"" + key + "\",\"isThinking\":true"
                + (evtKey == null ? "" : ",\"evtKey\":\"" + evtKey + "\"") + (props == null ? "" : "," + props) + "}");
    }
}
