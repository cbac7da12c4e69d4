/*
 * Drives the platform layer's consent dialogs, fragment pages and forwarded callbacks through
 * Robolectric. setUp turns statistics init off, then initializes Sdk with a listener that records
 * each sdk event as its name and result. It then idles the looper for two seconds, since the tests
 * expect the consent dialog to be showing. Views are found by string id through ResourceHelper and
 * dialogs through ShadowDialog. Activities that the code starts are taken from the shadow's
 * started intents and built by hand, and niuDataEvents returns the stored statistics rows as text
 * for regex checks.
 */
package com.u8.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.jallabex.base.SdkListener;
import com.jallabex.sdk.Sdk;
import com.quatatec.plus.statistic.db.bean.XNDBEventBean;
import com.quatatec.plus.statistic.db.database.XNDBEventDatabase;
import com.u8.sdk.base.BackgroundAct;
import com.u8.sdk.base.BackgroundFullAct;
import com.u8.sdk.base.FragmentCommonUtils;
import com.u8.sdk.base.SdkConfrimFragment;
import com.u8.sdk.permission.IProtocolListener;
import com.u8.sdk.plugin.U8Visitor;
import com.u8.sdk.utils.ResourceHelper;
import com.u8.sdk.verify.UVisitorUpgradeResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class U8PlatformTest {

    /**
     * Each entry is an event name plus its result, for example sdk_load true; the list stays empty
     * until the user agrees.
     */
    private final List<String> events = new ArrayList<>();
    private Activity act;

    @Before
    public void setUp() {
        act = Robolectric.buildActivity(Activity.class).setup().get();
        // Statistics init starts off, so the test can see that agreeing in the dialog turns it on.
        U8SDK.getInstance().setInitNiuData(false);
        Sdk.getInstance().initSdk(act, new SdkListener() {
            @Override
            public void runViewJS(String script) {
            }

            @Override
            public void onSdkEvent(String event, Boolean ok, String msg) {
                events.add(event + " " + ok);
            }
        }, new HashMap<>());
        // Two seconds of main-looper time let the work posted by initSdk put the consent dialog on
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * The cast is unchecked, so a wrong declared type fails with a ClassCastException at the
     * caller; an id with no view gives null, which the second-dialog test relies on.
     */
    private static <T extends View> T view(Window w, String id) {
        return (T) ResourceHelper.getViewByWindow(w, id);
    }

    /** The window of the newest dialog on screen. */
    private static Window shown() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searches from the newest dialog back and skips dismissed ones, since getShownDialogs
        // also lists dialogs that were shown earlier.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i).getWindow();
            }
        }
        throw new AssertionError("no dialog shown");
    }

    private static void click(Window w, String id) {
        view(w, id).performClick();
        // Runs the work the click posted, so the next dialog or callback is in place before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void agreeingStartsStatisticsThenLoadsSdk() {
        assertTrue(events.isEmpty());
        // Agreeing turns statistics on and loads the sdk, reported exactly once as a success.
        click(shown(), "R.id.u8_x_confim_ok");
        assertTrue(U8SDK.getInstance().isInitNiuData());
        assertEquals(Arrays.asList("sdk_load true"), events);
    }

    @Test
    public void decliningShowsSecondDialogThatReturnsToPrompt() {
        click(shown(), "R.id.u8_x_confirm_cancel");
        Window second = shown();
        // The second dialog has no content view, which tells it apart from the consent prompt.
        assertNull(view(second, "R.id.u8_x_confim_content"));
        assertTrue(events.isEmpty());
        click(second, "R.id.u8_x_confim_ok");
        Window prompt = shown();
        // Its ok leads back to the prompt, and agreeing there gives the same single load event.
        assertTrue(view(prompt, "R.id.u8_x_confim_content") != null);
        click(prompt, "R.id.u8_x_confim_ok");
        assertEquals(Arrays.asList("sdk_load true"), events);
    }

    @Test
    public void agreementLinkOpensProtocolPage() {
        TextView content = view(shown(), "R.id.u8_x_confim_content");
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        // The consent text holds two links, and the second one opens the protocol page.
        assertEquals(2, links.length);
        links[1].onClick(content);
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(BackgroundFullAct.class.getName(), next.getComponent().getClassName());
        // The page is built from the intent it was started with, so its WebView url and title come
        // from that intent's setup.
        BackgroundFullAct page = Robolectric.buildActivity(BackgroundFullAct.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = view(page.getWindow(), "R.id.u8_p_webprotocol");
        assertEquals("http://127.0.0.1:18080/protocol?app=pjj&type=2", shadowOf(web).getLastLoadedUrl());
        assertEquals("隐私政策", ((TextView) view(page.getWindow(), "R.id.u8_p_title")).getText().toString());
        // The back button finishes the page.
        click(page.getWindow(), "R.id.u8_p_back");
        assertTrue(page.isFinishing());
    }

    @Test
    public void confirmFragmentShowsArgumentsAndRunsOk() {
        List<String> clicks = new ArrayList<>();
        // With these arguments, the cancel button is hidden and ok reads Yes; ok runs only its own
        // listener and then closes the host activity.
        FragmentCommonUtils.getInstance().goConfrimFragment(null, act, "T", "C", null, "Yes", false,
                v -> clicks.add("cancel"), v -> clicks.add("ok"));
        // The fragment is shown in a BackgroundAct that goConfrimFragment starts, so the host is
        // built from the next started intent.
        BackgroundAct host = Robolectric.buildActivity(BackgroundAct.class, shadowOf(act).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Window w = host.getWindow();
        assertEquals("T C Yes", ((TextView) view(w, "R.id.u8_x_confim_title")).getText() + " "
                + ((TextView) view(w, "R.id.u8_x_confim_content")).getText() + " "
                + ((TextView) view(w, "R.id.u8_x_confim_ok")).getText());
        assertEquals(View.GONE, view(w, "R.id.u8_x_confirm_cancel").getVisibility());
        click(w, "R.id.u8_x_confim_ok");
        assertEquals(Arrays.asList("ok"), clicks);
        assertTrue(host.isFinishing());
    }

    @Test
    public void sdkLifecycleReachesActivityCallbacks() {
        List<String> calls = new ArrayList<>();
        U8SDK.getInstance().setActivityCallback(new ActivityCallbackAdapter() {
            @Override
            public void onPause() {
                calls.add("pause");
            }

            @Override
            public void onRequestPermissionResult(int code, String[] permissions, int[] results) {
                calls.add(permissions[0] + "=" + results[0]);
            }

            @Override
            public void onDestroy() {
                calls.add("destroy");
            }
        });
        Sdk sdk = Sdk.getInstance();
        // Each Sdk lifecycle call reaches the registered callback in call order, and the
        // permission arrays are passed through unchanged.
        sdk.onPause(true);
        sdk.onRequestPermissionsResult(7, new String[]{"test.permission.SEEN"}, new int[]{0});
        sdk.onActivityDestroy(true);
        assertEquals(Arrays.asList("pause", "test.permission.SEEN=0", "destroy"), calls);
        // The statistics plugin turns the permission result into a grant event.
        assertTrue(niuDataEvents(), niuDataEvents().matches("(?s).*app_grant[^\\n]*test.permission.SEEN.*"));
    }

    @Test
    public void fragmentHostsShowAFragmentGivenNoBundle() {
        // A null bundle still gives each host exactly one fragment.
        BackgroundAct.showFragment(act, null, SdkConfrimFragment.class);
        BackgroundAct host = Robolectric.buildActivity(BackgroundAct.class, shadowOf(act).getNextStartedActivity()).setup().get();
        BackgroundFullAct.showFragment(act, null, SdkConfrimFragment.class);
        BackgroundFullAct full = Robolectric.buildActivity(BackgroundFullAct.class, shadowOf(act).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, host.getSupportFragmentManager().getFragments().size());
        assertEquals(1, full.getSupportFragmentManager().getFragments().size());
    }

    /** The confirm page that the app started last, shown. */
    private Window nextConfirm() {
        // Each call consumes one started intent, so it must be called once for each confirm page
        // the code starts.
        BackgroundAct host = Robolectric.buildActivity(BackgroundAct.class, shadowOf(act).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return host.getWindow();
    }

    @Test
    public void protocolPromptAgreesOrComesBackFromTheSecondPrompt() {
        List<String> answers = new ArrayList<>();
        IProtocolListener listener = new IProtocolListener() {
            @Override
            public void onAgreed(Activity context) {
                answers.add("agreed");
            }

            @Override
            public void onDissagreed(Activity context) {
                answers.add("disagreed");
            }
        };
        // Ok on the first prompt calls onAgreed directly.
        FragmentCommonUtils.getInstance().showUserPro(act, listener);
        click(nextConfirm(), "R.id.u8_x_confim_ok");
        assertEquals(Arrays.asList("agreed"), answers);

        FragmentCommonUtils.getInstance().showUserPro(act, listener);
        // Cancel opens a second page; its ok returns to the prompt, and ok there agrees, so
        // onDissagreed is never reached on this path.
        click(nextConfirm(), "R.id.u8_x_confirm_cancel");
        Window second = nextConfirm();
        assertEquals("查看协议", ((TextView) view(second, "R.id.u8_x_confim_ok")).getText().toString());
        click(second, "R.id.u8_x_confim_ok");
        click(nextConfirm(), "R.id.u8_x_confim_ok");
        assertEquals(Arrays.asList("agreed", "agreed"), answers);
    }

    @Test
    public void levelUpIsALevelEventNotARegistration() {
        // levelup(7) must store a level_up event with level 7 and no register event.
        new NiuDataAndNiuDataPlusAnalytics(act).levelup(7);
        String events = niuDataEvents();
        // With (?s), .* can span lines, while [^\n]* keeps level 7 inside the same stored event as
        // level_up.
        assertTrue(events, events.matches("(?s).*level_up[^\\n]*\"level\":7.*"));
        assertFalse(events, events.contains("\"register\""));
    }

    @Test
    public void visitorUpgradeResultsReachTheListener() {
        List<String> results = new ArrayList<>();
        U8Visitor.getInstance().setListener(new U8Visitor.IVisitorListener() {
            @Override
            public void onUpgradeSuccess(UVisitorUpgradeResult result) {
                results.add("upgraded");
            }

            @Override
            public void onUpgradeFailed(String msg) {
                results.add(msg);
            }
        });
        // Both results reach the listener in call order.
        U8Visitor.getInstance().onVisitorUpgradeSuccess(new UVisitorUpgradeResult());
        U8Visitor.getInstance().onVisitorUpgradeFailed("denied");
        assertEquals(Arrays.asList("upgraded", "denied"), results);
    }

    /** The NiuData events stored for upload, one JSON a line. */
    public static String niuDataEvents() {
        StringBuilder all = new StringBuilder();
        // The pattern % matches every stored event, and a newline after each one lets the regexes
        // in these tests use [^\n]* to stay within a single event.
        for (XNDBEventBean e : XNDBEventDatabase.getInstance().getXNEventsDao().queryLikeEvents("%")) {
            all.append(e.getEvent()).append('\n');
        }
        return all.toString();
    }
}
