/*
 * Checks which core GameCore picks from the device model and WebView user agent: LayaNativeImpl
 * for a MuMu model or a Chrome 49 agent, WebViewImpl for Chrome 91 or an agent with no Chrome
 * version.
 */
package engine;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWebSettings;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameCoreTest {

    private CoreInterface coreFor(String model, String userAgent) {
        ShadowBuild.setModel(model);
        ShadowWebSettings.setDefaultUserAgent(userAgent);
        // Clears the cached singleton so setEngine chooses again with the new model and agent.
        ReflectionHelpers.setStaticField(GameCore.class, "ms_sdk", null);
        GameCore.setEngine(RuntimeEnvironment.getApplication(), "1");
        return GameCore.getInstance();
    }

    @Test
    public void mumuOrChrome4xGetsLayaboxCoreOtherwiseWebView() {
        String chrome91 = "Mozilla/5.0 (Linux; Android 15) Chrome/91.0.4472.114 Mobile Safari/537.36";
        assertTrue(coreFor("MuMu", chrome91) instanceof LayaNativeImpl);
        assertTrue(coreFor("Pixel 8", "Mozilla/5.0 (Linux; Android 7) Chrome/49.0.2623.105 Mobile") instanceof LayaNativeImpl);
        assertTrue(coreFor("Pixel 8", chrome91) instanceof WebViewImpl);
        assertTrue(coreFor("Pixel 8", "Mozilla/5.0 (Linux; Android 15)") instanceof WebViewImpl);
    }
}
