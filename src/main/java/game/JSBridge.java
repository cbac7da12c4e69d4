/*
 * Dispatches calls from the game's script side by command name. callFunc parses the parameter
 * string as a JSON array and checks the argument count for commands that need arguments. It then
 * forwards to a static method that delegates to SplashDialog or the GameCore singleton. Unknown
 * names fall through without effect. Malformed JSON or a wrong element type is logged, printed and
 * sent to Sentry instead of being thrown to the caller.
 */
package game;

import engine.GameCore;

import io.sentry.Sentry;

import org.json.JSONArray;
import org.json.JSONException;

public class JSBridge {
    public static void callFunc(String func, String paramsStr) {
        try {
            // paramsStr must be JSON array text even for commands without arguments; any other
            // text throws JSONException.
            JSONArray jsonArray = new JSONArray(paramsStr);
            int length = jsonArray.length();
            switch (func) {
                case "hideSplash":
                    JSBridge.hideSplash();
                    break;
                case "loading":
                    // Needs two integers; for example "[3,10]" calls loading(3, 10). Fewer
                    // elements return silently, and a non-numeric element throws and is caught
                    // below.
                    if (length < 2) {
                        return;
                    }
                    JSBridge.loading(jsonArray.getInt(0), jsonArray.getInt(1));
                    break;
                case "alertReloadPage":
                    // Single-argument commands need at least one element; only the first is used
                    // and extras are ignored.
                    if (length <= 0) {
                        return;
                    }
                    JSBridge.alertReloadPage(jsonArray.getString(0));
                    break;
                case "alertReloadPage2":
                    if (length <= 0) {
                        return;
                    }
                    JSBridge.alertReloadPage2(jsonArray.getString(0));
                    break;
                case "exit":
                    JSBridge.exit();
                    break;
                case "jsErrorReport":
                    if (length <= 0) {
                        return;
                    }
                    JSBridge.jsErrorReport(jsonArray.getString(0));
                    break;
                case "setExternalLinkEx":
                    if (length <= 0) {
                        return;
                    }
                    JSBridge.setExternalLinkEx(jsonArray.getString(0));
                    break;
                case "closeExternalLink":
                    JSBridge.closeExternalLink();
                    break;
                case "checkDccVersion":
                    JSBridge.checkDccVersion();
                    break;
            }
        } catch (JSONException e) {
            UtilLog.e("laya", "JSBridge callFunc error1 " + e.getMessage());
            e.printStackTrace();
            Sentry.captureException(e);
        }
    }

    public static void hideSplash() {
        SplashDialog.hideSplashDialog();
    }

    /**
     * Both counts are passed unchanged to the splash dialog, which turns them into its progress
     * display.
     */
    public static void loading(int complete, int total) {
        SplashDialog.setDialogSplashPercent(complete, total);
    }

    /**
     * Logs the script error, then reloads the whole page through GameCore.
     */
    public static void alertReloadPage(String error) {
        UtilLog.e("laya", "reloadPage js run error " + error);
        GameCore.getInstance().reloadPage();
    }

    /**
     * Same as alertReloadPage, but reloads only the inner game.
     */
    public static void alertReloadPage2(String error) {
        UtilLog.e("laya", "reloadInnerGame js run error " + error);
        GameCore.getInstance().reloadInnerGame();
    }

    public static void exit() {
        GameCore.getInstance().exitGame();
    }

    public static void jsErrorReport(String msg) {
        GameCore.getInstance().jsError(msg);
    }

    public static void setExternalLinkEx(String link) {
        GameCore.getInstance().setExternalLinkEx(link);
    }

    public static void closeExternalLink() {
        GameCore.getInstance().closeExternalLink();
    }

    public static void checkDccVersion() {
        GameCore.getInstance().checkDccVersion();
    }
}
