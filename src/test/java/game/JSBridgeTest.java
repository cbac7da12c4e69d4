/*
 * Drives the JSBridge and Market objects through the game WebView's javaBriage.call, as the page
 * would, after @Before has brought the game up on a fresh Host. It then checks the Android side:
 * splash progress and closing, reload and retry counts, the external link WebView, Sentry error
 * reports, platform messages such as clipboard and store links, and ending the process. Parameters
 * are JSON arrays passed as strings, and platform() wraps a JSON object in a one-element array.
 * Host.steps between a call and its asserts gives posted work time to run.
 */
package game;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.jallabex.pjj.R;

import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryOptions;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Scripts.class)
public class JSBridgeTest {
    /**
     * Names the bridge dispatches on, passed as plain strings.
     */
    private static final String BRIDGE = "eldetia.game.JSBridge";
    private static final String MARKET = "eldetia.game.Market.Market";
    private final Host host = new Host();

    @Before
    public void enter() throws Exception {
        host.enterGame();
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    private void platform(String json) throws Exception {
        // The message is a JSON object sent as a string inside the params array, so it is quoted
        // once more: {"method":"debug"} travels as ["{\"method\":\"debug\"}"].
        host.call(MARKET, "LP_sendMessageToPlatform", "[" + org.json.JSONObject.quote(json) + "]");
        host.steps(3);
    }

    private int innerGames() {
        // An exact match counts only the innerGame call itself, not other scripts that merely
        // mention it.
        return (int) Host.Scripts.all.stream().filter(s -> s.equals("window[\"innerGame\"]()")).count();
    }

    @Test
    public void loadingThenHideSplashClosesTheSplash() throws Exception {
        host.call(BRIDGE, "loading", "[50,100]");
        host.steps(2);
        // Loading 50 of 100 shows 95.00% here, so the figure shown is not the plain ratio; only
        // the suffix is checked.
        assertTrue(Host.dialogText(SplashDialog.class, R.id.tipsView).endsWith("(95.00%)"));
        host.call(BRIDGE, "hideSplash", "[]");
        host.waitFor("the splash closing", () -> Host.dialogText(SplashDialog.class, R.id.tipsView) == null);
        // Closing the splash is also reported to the page through an evaluated LP_enterBBS script.
        assertTrue(host.script("\"LP_enterBBS\", \"closeSplash\""));
    }

    @Test
    public void alertReloadPageReloadsTheGame() throws Exception {
        host.call(BRIDGE, "alertReloadPage", "[\"boom\"]");
        // Exactly two config requests: the one at start and the reload.
        host.waitFor("the reload", () -> host.count("GET /game/app.native.config") == 2);
        assertEquals("我活过来了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alertReloadPage2RetriesFiveTimesThenAsks() throws Exception {
        // Each of the first five calls reruns innerGame at once and shows no dialog.
        for (int i = 1; i <= 5; i++) {
            host.call(BRIDGE, "alertReloadPage2", "[\"boom\"]");
            host.steps(1);
            assertEquals(i, innerGames());
            assertNull(Host.dialogText(CustomAlertDialog.class, R.id.textView));
        }
        // The sixth call goes past the limit: no rerun, the alert asks instead, and clicking its
        // button does the sixth rerun.
        host.call(BRIDGE, "alertReloadPage2", "[\"boom\"]");
        host.steps(1);
        assertEquals(5, innerGames());
        assertEquals(host.activity.getString(R.string.alert_dialog_info), Host.dialogText(CustomAlertDialog.class, R.id.textView));
        Host.clickAlert();
        host.steps(1);
        assertEquals(6, innerGames());
    }

    @Test
    public void externalLinkOpensAndCloses() throws Exception {
        host.call(BRIDGE, "setExternalLinkEx", "[\"{\\\"x\\\":1,\\\"y\\\":2,\\\"w\\\":30,\\\"h\\\":40,\\\"url\\\":\\\"http://127.0.0.1/x\\\"}\"]");
        host.steps(1);
        WebView link = host.webViews().stream().filter(w -> w != host.gameView()).findFirst().get();
        assertEquals(View.VISIBLE, link.getVisibility());
        assertEquals("http://127.0.0.1/x", shadowOf(link).getLastLoadedUrl());
        host.call(BRIDGE, "closeExternalLink", "[]");
        host.steps(1);
        assertEquals(View.INVISIBLE, link.getVisibility());
        assertFalse(link.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void checkDccVersionAndJsErrorReport() throws Exception {
        SentryOptions options = Sentry.getCurrentHub().getOptions();
        SentryOptions.BeforeSendCallback beforeSend = options.getBeforeSend();
        List<SentryEvent> sent = new ArrayList<>();
        // Wraps the app's own beforeSend so each event's outcome is recorded; a null result means
        // that event was dropped.
        options.setBeforeSend((e, hint) -> {
            SentryEvent kept = beforeSend.execute(e, hint);
            sent.add(kept);
            return kept;
        });
        int scripts = Host.Scripts.all.size();
        host.call(BRIDGE, "jsErrorReport", "[\"TypeError\"]");
        host.call(BRIDGE, "jsErrorReport", "[\"TypeError\"]");
        host.steps(1);
        // Two identical reports: the first is sent and the second dropped by beforeSend, so sent
        // holds the event, then null.
        assertEquals(2, sent.size());
        assertEquals("TypeError", sent.get(0).getThrowable().getMessage());
        assertNull(sent.get(1));
        host.call(BRIDGE, "checkDccVersion", "[]");
        // Two requests: the one made at start and the one this call triggers.
        host.waitFor("the dcc check", () -> host.count("GET /game/v1/update/assetsid.txt") == 2);
        host.steps(3);
        // The script count from before the reports is unchanged, so neither the reports nor the
        // dcc check evaluated anything in the page.
        assertEquals(scripts, Host.Scripts.all.size());
        assertNull(Host.dialogText(CustomAlertDialog.class, R.id.textView));
    }

    @Test
    public void platformMessages() throws Exception {
        // Remote debugging of the page is off until the game asks for it.
        assertFalse(Host.Scripts.debugOn);
        platform("{\"method\":\"debug\"}");
        assertTrue(Host.Scripts.debugOn);
        platform("{\"method\":\"clip\",\"str\":\"hello\"}");
        ClipboardManager clip = (ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clip.getPrimaryClip().getItemAt(0).getText().toString());
        platform("{\"method\":\"goToGooglePlay\"}");
        Intent market = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("com.android.vending", market.getPackage());
        // The intent targets the store app's package and this app's own details page.
        assertEquals("https://play.google.com/store/apps/details?id=" + host.activity.getPackageName(), market.getDataString());
        platform("{\"method\":\"restartApp\"}");
        host.waitFor("the restart", () -> host.count("GET /game/app.native.config") == 2);
    }

    @Test
    public void exitAndCloseAppEndTheProcess() throws Exception {
        // Two ways to end the process: the bridge's exit and the platform's closeApp message.
        for (String[] c : new String[][]{{BRIDGE, "exit", "[]"}, {MARKET, "LP_sendMessageToPlatform", "[\"{\\\"method\\\":\\\"closeApp\\\"}\"]"}}) {
            // The manager turns System.exit into an exception the test can catch; checkPermission
            // allows everything else so the rest of the run is unaffected.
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
                host.call(c[0], c[1], c[2]);
                // The steps cover an exit that is posted rather than made inside the call.
                host.steps(2);
                fail("no exit");
            } catch (SecurityException e) {
                assertEquals("exit 0", e.getMessage());
            } finally {
                // Removed in finally so a failing case does not leave exits blocked for later
                // tests.
                System.setSecurityManager(null);
            }
            // The activity must already be finishing when the exit is attempted.
            assertTrue(host.activity.isFinishing());
        }
    }
}
