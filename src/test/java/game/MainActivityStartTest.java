/*
 * Covers MainActivity's start-up version check against the server's versionLine, read as a
 * minimum, a maximum and an optional download link. Within the range the engine starts on the game
 * server; below the minimum an update alert shows; a failed request shows a retry alert; above the
 * maximum the engine starts against the check server. A last test checks that eleven probes write
 * their results into the SDK's data map. Each test sets versionLine before launch so the first
 * request already sees it.
 */
package game;

import com.jallabex.pjj.R;
import com.jallabex.sdk.Sdk;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Scripts.class)
public class MainActivityStartTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /** The installed version with every segment set to n, or with the first one raised by one. */
    private static String version(int n) throws Exception {
        String v = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName;
        String[] seg = v.split("\\.");
        for (int i = 0; i < seg.length; i++) {
            // n >= 0 fills every segment with n, e.g. 1.2.3 and 0 give 0.0.0; a negative n raises
            // only the first segment, giving 2.2.3.
            seg[i] = n >= 0 ? "" + n : i == 0 ? "" + (Integer.parseInt(seg[0]) + 1) : seg[i];
        }
        return String.join(".", seg);
    }

    private String alert() {
        return Host.dialogText(CustomAlertDialog.class, R.id.textView);
    }

    @Test
    public void versionWithinRangeStartsTheEngine() throws Exception {
        String v = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName;
        // Minimum and maximum both equal to the installed version, so both ends of the range count
        // as within it.
        host.server.versionLine = v + "," + v;
        MainActivity a = host.launch();
        host.waitFor("the engine", () -> a.isLoad);
        assertFalse(a.checkServer);
        host.waitFor("the game config", () -> host.saw("GET /game/app.native.config"));
    }

    @Test
    public void belowTheMinimumShowsTheUpdateDialog() throws Exception {
        // The minimum raised above the installed version; the third field is the update link.
        host.server.versionLine = version(-1) + "," + version(-1) + ",http://127.0.0.1/app.apk";
        MainActivity a = host.launch();
        host.waitFor("the update dialog", () -> a.getString(R.string.alert_dialog_version).equals(alert()));
        // The extra steps confirm the engine stays off while the alert waits.
        host.steps(5);
        assertFalse(a.isLoad);
    }

    @Test
    public void aFailedRequestShowsTheRetryDialog() throws Exception {
        // With no versionLine the request fails, as the retry alert below shows.
        host.server.versionLine = null;
        MainActivity a = host.launch();
        host.waitFor("the retry dialog", () -> a.getString(R.string.alert_dialog_info).equals(alert()));
        assertFalse(a.isLoad);
        // The new answer is set before the click, so the retried request gets it and ends in the
        // version alert instead of the retry one.
        host.server.versionLine = "0,99";
        Host.clickAlert();
        // The request path ends with the SDK's channel.
        host.waitFor("the second request", () -> host.count("GET /game/androidversion" + Sdk.getInstance().getChannel()) == 2);
        host.waitFor("the update dialog", () -> a.getString(R.string.alert_dialog_version).equals(alert()));
    }

    @Test
    public void aboveTheMaximumSwitchesToTheCheckServer() throws Exception {
        // 0.0.0 as both bounds puts the installed version above the maximum.
        host.server.versionLine = version(0) + "," + version(0);
        MainActivity a = host.launch();
        host.waitFor("the engine", () -> a.isLoad);
        assertTrue(a.checkServer);
        host.waitFor("the check server", () -> host.saw("GET /check/app.native.config"));
        // In this mode the game server's config is never requested.
        assertFalse(host.saw("GET /game/app.native.config"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theElevenProbesStoreTheirResults() throws Exception {
        Map<String, String> data = (Map<String, String>) Host.get(Sdk.getInstance(), "mData");
        // The map outlives tests in this JVM, so it is emptied first; otherwise results from
        // earlier runs would satisfy the wait at once.
        data.clear();
        host.launch();
        String[] keys = {"alidns", "assetscdninfo", "detailpageinfo", "alibabainfo", "taobaoinfo", "sinainfo",
                "qqinfo", "youkuinfo", "via", "neteasedns", "imgcdn"};
        host.waitFor("the probes", () -> java.util.Arrays.stream(keys).allMatch(data::containsKey));
        for (String k : keys) {
            // Every probe records fail here except imgcdn, which records 0; the key doubles as the
            // assertion message.
            assertEquals(k, k.equals("imgcdn") ? "0" : "fail", data.get(k));
        }
    }
}
