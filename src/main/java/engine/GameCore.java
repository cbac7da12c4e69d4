/*
 * Picks the engine implementation and hands it out as a lazily created singleton. setEngine
 * decides the type from the default web user agent and a simulator check, so it must run before
 * the first getInstance; after that the choice is fixed.
 */
package engine;

import android.content.Context;
import android.webkit.WebSettings;

import com.jallabex.Firefox;

import game.UtilLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameCore {

    public static final int Webview = 1;
    public static final int Layanative = 2;
    private static GameCore ms_sdk;
    private static int mCoreType = Webview;
    private CoreInterface mCoreImpl = null;
    private static String mSimName = "";

    public static int getEngine() {
        return mCoreType;
    }

    public static CoreInterface getInstance() {
        if (ms_sdk == null) {
            ms_sdk = new GameCore();

            // Layanative uses LayaNativeImpl when fakeFirefox() is true; otherwise it uses
            // FirefoxImpl only for the single simulator name that setEngine checks.
            if (mCoreType == Webview) ms_sdk.mCoreImpl = new WebViewImpl();
            else if (mCoreType == Layanative) {
                if (Firefox.getInstance().fakeFirefox()) ms_sdk.mCoreImpl = new LayaNativeImpl();
                else {
                    if (mSimName.equals("mumu")) ms_sdk.mCoreImpl = new FirefoxImpl();
                    else ms_sdk.mCoreImpl = new LayaNativeImpl();
                }
            }
        }

        return ms_sdk.mCoreImpl;
    }

    public static void setEngine(Context ctx, String core) {
        String version = WebSettings.getDefaultUserAgent(ctx);
        UtilLog.d("laya", "webview version " + version);

        Pattern pattern = Pattern.compile("Chrome/([a-z0-9.]+)");
        Matcher matcher = pattern.matcher(version);
        // Keeps the whole token, for example Chrome/49.0.1, or an empty string when the agent has
        // no Chrome token.
        if (matcher.find() && matcher.group(0) != null) {
            version = matcher.group(0);
        } else {
            version = "";
        }

        mSimName = CheckSimulator.simulatorName(ctx);
        // The simulator check wins. Otherwise a token starting with Chrome/4, such as Chrome/49.0,
        // selects Layanative, and anything else, including no token, selects Webview.
        if (mSimName.equals("mumu")) mCoreType = Layanative;
        else if (!version.contains("Chrome/4")) mCoreType = Webview;
        else mCoreType = Layanative;
    }

    /**
     * Receives the version name from the WebSocket reply; FirefoxEngine.setGameUrl treats "main"
     * as the base url.
     */
    interface UrlVersionHandler {
        void update(String param);
    }
}
