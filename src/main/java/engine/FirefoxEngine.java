/*
 * Drives a game page inside the Firefox view. setGameUrl fetches a remote config on a worker
 * thread, reads its addrWss address, and asks that address over a WebSocket for a version name,
 * which fixes mGameUrl. Work is funnelled through mUpdateHandler on the main looper, so the
 * readiness flags are changed there or on the UI thread. StartPage needs both the extension
 * callback and a resolved url before initGamePage loads the local index and turns the remote index
 * into a loadJs script. Once the page script and the base library both report ready, pageIsReady
 * starts the file server's update, and intoGame later runs the stored script.
 */
package engine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.RelativeLayout;

import com.jallabex.Firefox;
import com.jallabex.FirefoxListener;
import com.jallabex.pjj.R;

import game.JSBridge;
import game.SplashDialog;
import game.UtilLog;

import io.sentry.Sentry;

import java.io.IOException;
import java.util.Objects;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eldetia.game.Market.Market;

import org.json.JSONException;
import org.json.JSONObject;

class FirefoxEngine implements FirefoxListener {

    public static final int RunJs = 63;                 // 执行js
    public static final int CallBackToJS = 64;          // 接口回调
    public static final int SetDebug = 65;              // debug

    public static final int GamePageReady = 61;
    public static final int NetworkError = 62;
    public static final int BaseReady = 66;             // 基础库
    public static final int StartPage = 67;
    public static final int SpaceError = 68;

    private Activity mAct;
    private String[] mEnv;
    /**
     * Every message is handled on the main thread. NetworkError and SpaceError clear initFlag
     * before asking GameCore to reload, so the next setGameUrl response is accepted again.
     */
    private final Handler mUpdateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case NetworkError:
                    initFlag = false;
                    UtilLog.e("laya", "reloadPage webview net error");
                    GameCore.getInstance().dccReloadPage(null, null);
                    break;
                case GamePageReady:
                    // Only the first GamePageReady after a reset is kept, because setGameUrl
                    // clears pageReady. Whichever of this and BaseReady arrives second calls
                    // pageIsReady, so the two can come in either order.
                    if (pageReady) break;
                    mGamePage = (String) msg.obj;
                    pageReady = true;

                    GameCore.getInstance().track("pageReady");
                    if (baseReady) pageIsReady();
                    break;
                case SpaceError:
                    initFlag = false;
                    UtilLog.e("laya", "reloadPage webview net error");
                    GameCore.getInstance().dccReloadPage("手机空间不足", null);
                    break;
                case BaseReady:
                    if (baseReady) break;
                    baseReady = true;

                    if (pageReady) pageIsReady();
                    break;
                case RunJs:
                    String func = (String) msg.obj;
                    UtilLog.d("laya", "chrome runJS: " + func);
                    evaluateJavascript(func);
                    break;
                case CallBackToJS:
                    String param = (String) msg.obj;
                    UtilLog.d("laya", "chrome CallBackToJS:" + param);
                    evaluateJavascript(param);
                    break;
                case StartPage:
                    // extReady comes from extensionReady and gameUrlReady from setGameUrl.
                    // initGamePage clears gameUrlReady, so a second StartPage does not load the
                    // page again until a new url is set.
                    if (extReady && gameUrlReady) {
                        initGamePage(mGameUrl, mEnv);
                    }
                    break;
                case SetDebug:
                    break;
            }
        }
    };

    private String mGameUrl = "";
    private String mGamePage = "";
    private boolean pageReady = false;
    private boolean baseReady = false;
    /**
     * Local file server whose url serves the start page and which runs the update in pageIsReady;
     * it is created in initView and dropped by destroy.
     */
    private Server mFileServer = null;
    /**
     * Set once a version response has been accepted; while it is true, further responses are
     * ignored, and pageIsReady only starts the update when it is true.
     */
    private boolean initFlag = false;
    private boolean extReady = false;
    private boolean gameUrlReady = false;
    @SuppressLint("StaticFieldLeak")
    private static FirefoxEngine ms_sdk;

    /**
     * Dispatches a call from the page by a substring match on objName, and posts the call itself
     * to the main thread. A missing objName, funcName or param makes getString throw, which is
     * logged and reported rather than propagated.
     */
    private void call(JSONObject object) {
        try {
            String module = object.getString("objName");
            String func = object.getString("funcName");
            String param = object.getString("param");
            if (module.contains(".JSBridge")) {
                mUpdateHandler.post(() -> JSBridge.callFunc(func, param));
            } else if (module.contains(".Market")) {
                mUpdateHandler.post(() -> Market.callFunc(func, param));
            } else {
                UtilLog.e("laya", "JavaScriptInterface call error no obj");
            }
        } catch (JSONException e) {
            UtilLog.e("laya", "JavaScriptInterface call error0 " + e.getMessage());
            e.printStackTrace();
            Sentry.captureException(e);
        }
    }

    /**
     * Wraps the code as {"code": value} and posts it to the Firefox instance; the handler reaches
     * this for both RunJs and CallBackToJS.
     */
    private void evaluateJavascript(String value) {
        try {
            JSONObject json = new JSONObject();
            json.put("code", value);
            Firefox.getInstance().postMessage(json);
        } catch (JSONException e) {
            UtilLog.e("laya", "evaluateJavascript error1 " + e.toString());
            e.printStackTrace();
            Sentry.captureException(e);
        }
    }

    /**
     * Created on the first call and then reused, so all callers share one set of flags and one
     * server.
     */
    public static FirefoxEngine getInstance() {
        if (ms_sdk == null) {
            ms_sdk = new FirefoxEngine();
        }

        return ms_sdk;
    }

    /**
     * Runs on a new thread and reports every failure only by sending NetworkError. On success,
     * handler.update receives the WebSocket response on whatever thread WebSocketGet calls back
     * on.
     */
    private void getUrlWithVersion(String url, final GameCore.UrlVersionHandler handler) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Random rand = new Random();
                    // A fresh random number in the query makes each request url distinct.
                    String gameUrl = url + "/app.native.config" + "?rand=" + rand.nextInt();
                    String configSrc = HttpClient.getInstance().StringGet(gameUrl);
                    if (configSrc == null || configSrc.equals("")) {
                        UtilLog.e("laya", "getUrlWithVersion error1" + gameUrl);
                        mUpdateHandler.sendEmptyMessage(NetworkError);
                        return;
                    }
                    UtilLog.d("laya", configSrc);
                    // Captures a quoted addrWss value that must be followed by a comma. For
                    // example, addrWss : 'abc', gives wss = abc, while a value with no trailing
                    // comma matches nothing and ends in NetworkError.
                    Pattern p = Pattern.compile("addrWss\\s*:\\s*[\"']([^'\"]+)[\"']\\s*,");
                    Matcher m = p.matcher(configSrc);
                    String wss = "";
                    if (m.find()) {
                        String match = m.group(0);
                        wss = m.group(1);
                        UtilLog.e("laya", match + " " + wss);
                    }
                    if (wss == null || wss.equals("")) {
                        UtilLog.e("laya", "getUrlWithVersion error3" + gameUrl);
                        mUpdateHandler.sendEmptyMessage(NetworkError);
                        return;
                    }

                    HttpClient.getInstance().WebSocketGet(wss, response -> {
                        if (response == null) {
                            UtilLog.e("laya", "getUrlWithVersion error4" + gameUrl);
                            mUpdateHandler.sendEmptyMessage(NetworkError);
                        } else {
                            UtilLog.d("laya", "WebSocketGet get" + response);
                            handler.update(response);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    Sentry.captureException(e);
                    UtilLog.e("laya", "getUrlWithVersion error2" + url + " " + e.getMessage());
                    mUpdateHandler.sendEmptyMessage(NetworkError);
                }
            }
        }.start();
    }

    /**
     * Loads the local start page at once and fetches the remote index on a worker thread;
     * processGamePage then sends GamePageReady with the built script.
     */
    private void initGamePage(String url, String[] env) {
        // Cleared first so that a repeated StartPage does not start a second load.
        gameUrlReady = false;
        SplashDialog.setLoadingStage(0);
        Firefox.getInstance().loadUri(mFileServer.getServerUrl() + "/native_index.html");
        UtilLog.d("laya", "initGamePage start " + url);

        new Thread() {
            @Override
            public void run() {
                try {
                    Random rand = new Random();
                    String gameUrl = url + "/native_index.html" + "?rand=" + rand.nextInt();
                    String configSrc = HttpClient.getInstance().StringGet(gameUrl);
                    if (configSrc == null || configSrc.equals("")) {
                        UtilLog.e("laya", "initGamePage error1" + url);
                        mUpdateHandler.sendEmptyMessage(NetworkError);
                        return;
                    }
                    UtilLog.d("laya", "initGamePage end " + url);

                    processGamePage(configSrc, env);
                } catch (Exception e) {
                    e.printStackTrace();
                    Sentry.captureException(e);
                    UtilLog.e("laya", "initGamePage error2" + FirefoxEngine.this.mGameUrl + " " + e.getMessage());
                    mUpdateHandler.sendEmptyMessage(NetworkError);
                }
            }
        }.start();
    }

    /**
     * Reached from the handler once both pageReady and baseReady are set; mFileServer must be
     * non-null here.
     */
    private void pageIsReady() {
        if (initFlag) {
            GameCore.getInstance().track("updateDcc");
            mFileServer.updateDcc(mGameUrl);
        }
    }

    /**
     * Turns the remote index html into a script string. Each env entry is followed by ";\n", then
     * a loadJs call lists the src of every script tag that has loader="laya". For example, two
     * such tags with src a.js and b.js give loadJs(["a.js","b.js"]);, and no such tags give
     * loadJs([]);.
     */
    private void processGamePage(String content, String[] env) {
        // HTML comments are removed first so that commented-out script tags are not picked up.
        content = Pattern.compile("<!--[\\s\\S]*?-->").matcher(content).replaceAll("");
        Pattern tagPattern = Pattern.compile("<(/|)([\\w.]+)(?: +|)?([^>]*?)(/|)>");
        Matcher tagMatcher = tagPattern.matcher(content);
        StringBuilder buffer = new StringBuilder();
        for (String s : env) {
            buffer.append(s).append(";\n");
        }
        buffer.append("loadJs([");

        boolean found = false;
        while (tagMatcher.find()) {
            // Closing tags such as </script> also match, with an empty attribute part, so they
            // fall through with no path and add nothing.
            if (!Objects.equals(tagMatcher.group(2), "script")) {
                continue;
            }
            String arg = tagMatcher.group(3);
            String path = "";
            boolean loader = false;
            if (arg != null && !arg.equals("")) {
                Pattern attrPattern = Pattern.compile("(\\w+)\\s*=\\s*(\"[^\"]*\"|'[^']*')");
                Matcher attrMatcher = attrPattern.matcher(arg);
                while (attrMatcher.find()) {
                    String key = attrMatcher.group(1);
                    String value = attrMatcher.group(2);
                    if (key == null || value == null) {
                        continue;
                    }
                    // The attribute pattern keeps the quotes, so the first and last characters are
                    // cut off; key="x" yields x.
                    if (!Objects.equals(value, "")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    if (key.equals("loader") && value.equals("laya")) {
                        loader = true;
                    }
                    if (key.equals("src")) {
                        path = value;
                    }
                }
            }
            if (loader && !path.equals("")) {
                found = true;
                buffer.append("\"").append(path).append("\",");
            }
        }
        // Drops the comma after the last path so the array literal is well formed.
        if (found) {
            buffer.setLength(buffer.length() - 1);
        }
        buffer.append("]);\n");
        UtilLog.d("laya", "processGamePage path=>" + buffer);
        Message msg = new Message();
        msg.what = FirefoxEngine.GamePageReady;
        msg.obj = buffer.toString();
        mUpdateHandler.sendMessage(msg);
    }

    public void callBackToJS(String objName, String funcName, String result) {
        // Each argument goes in as a quoted JavaScript string literal, so quotes, backslashes and
        // line breaks in a result stay inside it.
        String value = "window.jsBriage.callBackToJS(" + JSONObject.quote(objName) + ", " + JSONObject.quote(funcName) + ", " + JSONObject.quote(result) + ")";
        Message message = new Message();
        message.what = CallBackToJS;
        message.obj = value;
        mUpdateHandler.sendMessage(message);
    }

    public void closeLink() {}

    /**
     * Closing the server and setting it to null makes the next initView build a new one.
     */
    public void destroy() {
        if (mFileServer != null) {
            mFileServer.closeAllConnections();
            mFileServer = null;
        }
        Firefox.getInstance().destory();
    }

    @Override
    public void extensionReady() {
        // One of the two conditions StartPage waits for; the other is a url resolved by
        // setGameUrl.
        extReady = true;
        mUpdateHandler.sendEmptyMessage(FirefoxEngine.StartPage);
    }

    public void initLinkWebview() {}

    /**
     * A null act keeps the activity from an earlier call, which is how the restart paths in
     * FirefoxImpl call it. If a Firefox view already exists it is destroyed first, which also
     * drops the server so it is rebuilt below.
     */
    public void initView(Activity act) {
        if (act != null) mAct = act;
        if (Firefox.getInstance().checkFirefox()) destroy();

        // Both flags are cleared so StartPage waits for a fresh extension callback and a fresh
        // url.
        gameUrlReady = false;
        extReady = false;
        if (mFileServer == null) {
            // Tries ports 34500 to 34599 in turn, moving on whenever the constructor throws
            // IOException; if all 100 attempts fail, mFileServer stays null.
            int attempts = 0;
            int port = 34500;
            while (attempts < 100) {
                try {
                    mFileServer = new Server(mAct, port);
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    Sentry.captureException(e);
                    UtilLog.e("laya", "WebServer start failed" + e.getMessage());
                    port++;
                    attempts++;
                }
            }
        }
        final RelativeLayout layer = mAct.findViewById(R.id.layer);
        Firefox.getInstance().create(mAct, this, layer);
    }

    /**
     * mGamePage holds the script from processGamePage and is emptied by setGameUrl, so before
     * GamePageReady this runs an empty string.
     */
    public void intoGame() {
        GameCore.getInstance().track("intoGame");
        runJS(mGamePage);
    }

    @Override
    public void nativeCall(JSONObject object) {
        call(object);
    }

    public void openLink(String url, int notchHeight) {}

    /**
     * The listener's page-ready callback maps to BaseReady, not to GamePageReady, which comes only
     * from processGamePage.
     */
    @Override
    public void pageReady() {
        GameCore.getInstance().track("baseReady");
        mUpdateHandler.sendEmptyMessage(FirefoxEngine.BaseReady);
    }

    /**
     * Lets callers send any handler code, such as NetworkError or SpaceError.
     */
    public void postMessage(int obCode) {
        mUpdateHandler.sendEmptyMessage(obCode);
    }

    public void runJS(String func) {
        Message message = new Message();
        message.what = RunJs;
        message.obj = func;
        mUpdateHandler.sendMessage(message);
    }

    public void setDebug() {
        mUpdateHandler.sendEmptyMessage(SetDebug);
    }

    public void setGameUrl(final String url, String[] env) {
        String gameUrl = url;
        if (gameUrl.endsWith("/")) {
            gameUrl = gameUrl.substring(0, gameUrl.length() - 1);
        }
        if (!gameUrl.startsWith("http://") && !gameUrl.startsWith("https://")) {
            UtilLog.e("laya", "webview gameurl error " + gameUrl);
            return;
        }
        String temp = gameUrl.replace("://", "");
        if (temp.contains("//")) {
            UtilLog.e("laya", "webview gameurl error " + gameUrl);
            return;
        }
        String baseUrl = gameUrl;
        // The response chooses the game url: "main" keeps the base, and any other value is
        // appended as a path segment, so base and v2 give base/v2. This runs on the UI thread and
        // only when a Firefox view exists and no response has been accepted yet; it resets both
        // ready flags and mGamePage before sending StartPage.
        getUrlWithVersion(gameUrl, response -> mAct.runOnUiThread(() -> {
            if (Firefox.getInstance().checkFirefox() && !initFlag) {
                initFlag = true;
                GameCore.getInstance().clearCheckDccTimer();
                pageReady = false;
                baseReady = false;
                if (!response.equals("main")) mGameUrl = baseUrl + "/" + response;
                else mGameUrl = baseUrl;
                mGamePage = "";
                mEnv = env;
                gameUrlReady = true;
                mUpdateHandler.sendEmptyMessage(FirefoxEngine.StartPage);
            }
        }));
    }

    public void softKeyboardEvt(Boolean visible, int height) {
        // The values are inlined, so visible true and height 300 give the event call
        // "onSoftKeyboard", [true, 300]. The guard skips the call when app, its manager or its
        // event function is missing.
        String js = "if(app&&app.manager&&app.manager.event) app.manager.event(\"onSoftKeyboard\", [" + visible + ", " + height + "])";
        runJS(js);
    }

}
