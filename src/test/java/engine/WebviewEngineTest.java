/*
 * Checks the engine's start against a local GameServer through Host. With the default server the
 * app fetches the native config and the page. It then loads the bundled index into the game
 * WebView under a loopback base URL and evaluates one script that sets window globals, inlines
 * game/config.js and calls loadJs. With a config holding an empty object, the app only repeats the
 * config request. Each test builds its own Host, and the @After stop must run so the next test
 * finds no server or singletons left over.
 */
package engine;

import android.webkit.WebView;

import game.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Scripts.class)
public class WebviewEngineTest {
    /**
     * Set inside each test rather than at construction, because the second test needs a Host built
     * on a custom server; stop() relies on it having been set.
     */
    private Host host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    @Test
    public void engineStartLoadsThePageAndTheGameScripts() throws Exception {
        host = new Host();
        host.enterGame();
        assertTrue(host.saw("GET /game/app.native.config"));
        assertTrue(host.saw("GET /game/v1/native_index.html"));
        WebView web = host.gameView();
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        // The port differs from run to run, so only the shape of the URL is checked.
        assertTrue(page.baseUrl.matches("http://127\\.0\\.0\\.1:\\d+/native_index\\.html"));
        assertEquals(Utils.getAssetsFile(host.activity, "game/index.html"), page.data);
        // Takes the first evaluated script that calls loadJs; enterGame has already waited for
        // one, so get() finds it.
        String game = Host.Scripts.all.stream().filter(s -> s.contains("loadJs(")).findFirst().get();
        assertEquals("window.notchHeight=0;\nwindow.u8sdk = 1;\nwindow.package = 1;\nwindow.versionTag = \"wb\";\n"
                + "window.clientType = 1;\n" + Utils.getAssetsFile(host.activity, "game/config.js") + ";\n"
                + "loadJs([\"js/laya.core.js\",\"js/main.js\"]);\n", game);
    }

    @Test
    public void aConfigWithoutAddrWssRetriesWithoutLoadingThePage() throws Exception {
        host = new Host(Host.answering("app.native.config", "text/plain", "var config = {};"));
        host.launch();
        // A second config request shows the app retried; the page request and the loadJs script
        // must then still be absent.
        host.waitFor("a retry", () -> host.count("GET /game/app.native.config") >= 2);
        assertFalse(host.saw("GET /game/v1/native_index.html"));
        assertFalse(host.script("loadJs("));
    }
}
