/*
 * Exercises the WebView core: setUp picks it through a Chrome 120 agent, clears old singletons and
 * runs initUI and init on a fresh activity. Tests then drive layout or engine start and read what
 * the core sent to the page through the shadow WebView's last evaluated script. page() idles the
 * main looper first, so posted work has reached the WebView before it is read.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewRootImpl;
import android.webkit.WebView;

import com.jallabex.notchlib.NotchScreenManager;
import com.jallabex.pjj.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowWebSettings;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebViewImplTest {
    private Activity act;
    private CoreInterface core;

    @Before
    public void setUp() {
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15) Chrome/120.0.6099.230 Mobile");
        FakeGameServer.resetEngine();
        act = Robolectric.buildActivity(Activity.class).setup().get();
        GameCore.setEngine(act, "1");
        core = GameCore.getInstance();
        core.initUI(act);
        core.init(act);
    }

    private WebView page() {
        shadowOf(Looper.getMainLooper()).idle();
        // The WebView is private to WebviewEngine, so it is read by reflection.
        return ReflectionHelpers.getField(WebviewEngine.getInstance(), "mWebview");
    }

    private String lastScript() {
        return shadowOf(page()).getLastEvaluatedJavascript();
    }

    @Test
    public void softKeyboardReachesPageScript() {
        View layer = act.findViewById(R.id.layer);
        int rootHeight = layer.getRootView().getHeight();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // The visible frame shrinks by the keyboard while the root view keeps its height.
        display.setHeight(rootHeight - 200);
        // Dispatching on the layer's tree reaches the listener the core registered; the 200 px gap
        // becomes onSoftKeyboard with [true, 200].
        layer.getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue(lastScript().endsWith("app.manager.event(\"onSoftKeyboard\", [true, 200])"));
        // Restoring the height reports the keyboard hidden with height 0.
        display.setHeight(rootHeight);
        layer.getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue(lastScript().endsWith("[false, 0])"));
    }

    @Test
    public void notchHeightReachesEngineStart() throws Exception {
        // The host's part: the window's insets carry an 80 px cutout at the top.
        ViewRootImpl root = act.getWindow().getDecorView().getViewRootImpl();
        // The cutout rect spans y 0 to 80, so its height is 80.
        root.getInsetsController().getState().setDisplayCutout(
                new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(100, 0, 220, 80), null, null));
        // Clearing the cached insets makes the view root compute them again from the new state.
        ReflectionHelpers.setField(root, "mLastWindowInsets", null);
        int[] notch = {-1};
        // The callback stores the first notch rect's height, or 0 when there is no notch.
        NotchScreenManager.getInstance().getNotchInfo(act, info -> notch[0] = info.hasNotch ? info.notchRects.get(0).height() : 0);
        assertEquals(80, notch[0]);

        // With version main the update paths carry no version folder, as the last assert shows.
        FakeGameServer server = new FakeGameServer("main");
        core.startEngine(server.url(), "u8sdk", notch[0], new int[]{7});
        FakeGameServer.await(() -> shadowOf(page()).getLastLoadDataWithBaseURL() != null);
        // Robolectric does not finish page loads, so onPageFinished is called by hand to make the
        // core send its startup script.
        shadowOf(page()).getWebViewClient().onPageFinished(page(), "http://127.0.0.1/native_index.html");
        FakeGameServer.await(() -> lastScript() != null && lastScript().contains("loadJs("));
        // The script opens with globals from startEngine's arguments and ends with loadJs for
        // js/main.js alone, the only live laya script in the served page.
        assertTrue(lastScript().startsWith("window.notchHeight=80;\nwindow.u8sdk = 1;\nwindow.package = 7;\n"));
        assertTrue(lastScript().endsWith("loadJs([\"js/main.js\"]);\n"));
        assertTrue(server.paths.contains("/game/update/updatelist.txt"));
    }
}
