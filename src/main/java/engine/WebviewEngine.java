/*
 * Runs a game inside one WebView backed by a local file Server. It loads a bundled index page
 * right away, and in parallel downloads a remote config to find a websocket address, gets a
 * version through it, then downloads the remote native_index.html and turns its script tags into a
 * loadJs([...]) call. Background threads never touch views; they post messages to mUpdateHandler,
 * which runs on the main looper. pageIsReady runs only once both pageReady and baseReady are set,
 * and intoGame then runs the prepared script once. Call initView before setGameUrl; every failure
 * clears initFlag and asks GameCore to reload.
 */
package engine;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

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

class WebviewEngine {

    /**
     * Message codes handled by mUpdateHandler. Other code can send them through postMessage,
     * runJS, callBackToJS and setDebug.
     */
    public static final int GamePageReady = 61;
    public static final int NetworkError = 62;
    public static final int RunJs = 63;
    public static final int CallBackToJS = 64;
    public static final int SetDebug = 65;
    public static final int BaseReady = 66;
    public static final int WebviewCrash = 67;
    public static final int SpaceError = 68;

    /**
     * A single shared instance, created on the first getInstance call. It keeps the Activity and
     * the views for the life of the process.
     */
    @SuppressLint("StaticFieldLeak")
    private static WebviewEngine ms_sdk = null;
    private Activity mAct = null;
    private WebView mWebview = null;
    /**
     * A second view for external links, placed in the same layer over the game view. It is hidden
     * whenever it is not in use.
     */
    private WebView mLinkWebview = null;
    /**
     * Bound to the main looper, so every evaluateJavascript call and every state change made here
     * runs on the UI thread, whichever thread sent the message.
     */
    private final Handler mUpdateHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Clearing initFlag lets a later setGameUrl start again, and it stops a late ready
                // message from triggering pageIsReady.
                case NetworkError://网络错误
                    initFlag = false;
                    UtilLog.e("laya", "reloadPage webview net error");
                    GameCore.getInstance().dccReloadPage(null, null);
                    break;
                case SpaceError://空间错误
                    initFlag = false;
                    UtilLog.e("laya", "reloadPage webview net error");
                    // Same recovery as NetworkError, except that GameCore gets a message text
                    // instead of null.
                    GameCore.getInstance().dccReloadPage("手机空间不足", null);
                    break;
                // Only the first GamePageReady counts. Repeats are ignored until setGameUrl resets
                // pageReady.
                case GamePageReady: {
                    if (pageReady) {
                        break;
                    }
                    mGamePage = (String) msg.obj;
                    pageReady = true;
                    GameCore.getInstance().track("pageReady");
                    // Whichever of GamePageReady and BaseReady arrives second calls pageIsReady.
                    // For example, if the bundled page finishes loading first, BaseReady only sets
                    // its flag, and the later GamePageReady triggers the update.
                    if (baseReady) {
                        pageIsReady();
                    }
                }
                break;
                case BaseReady: {
                    if (baseReady) {
                        break;
                    }
                    baseReady = true;
                    if (pageReady) {
                        pageIsReady();
                    }
                }
                break;
                case RunJs: {
                    String script = (String) msg.obj;
                    UtilLog.d("laya", "chrome runJS: " + script);
                    // mWebview can be null here, because the render-process handler nulls it
                    // before the reload builds a new view.
                    if (mWebview != null) {
                        mWebview.evaluateJavascript(script, null);
                    }
                }
                break;
                case CallBackToJS: {
                    String script = (String) msg.obj;
                    UtilLog.d("laya", "chrome CallBackToJS:" + script);
                    if (mWebview != null) {
                        mWebview.evaluateJavascript(script, null);
                    }
                }
                break;
                case SetDebug:
                    // This switch is static and applies to every WebView in the process, including
                    // the link view.
                    WebView.setWebContentsDebuggingEnabled(true);
                    break;
                // Sent by onRenderProcessGone after the old view has been destroyed. The reload
                // goes through GameCore, as it does for network errors.
                case WebviewCrash: {
                    initFlag = false;
                    UtilLog.e("laya", "WebviewCrash");
                    GameCore.getInstance().dccReloadPage(null, null);
                    break;
                }
            }
        }
    };

    /**
     * Holds the base URL plus the version segment. It is set in setGameUrl and passed to the
     * server in pageIsReady.
     */
    private String mGameUrl = "";
    /**
     * Holds the script built by processGamePage. intoGame runs it.
     */
    private String mGamePage = "";
    private boolean pageReady = false;
    private boolean baseReady = false;
    private Server mFileServer = null;
    /**
     * Set when setGameUrl accepts a new start. It is cleared by intoGame or by any error message.
     * While it is set, a second start is refused, and only then do pageIsReady and intoGame act.
     */
    private boolean initFlag = false;

    public static WebviewEngine getInstance() {
        if (ms_sdk == null)
            ms_sdk = new WebviewEngine();
        return ms_sdk;
    }

    /**
     * Runs on its own thread. It fetches app.native.config, pulls out the addrWss value, and asks
     * HttpClient for a version over that websocket. A missing piece at any step posts NetworkError
     * instead of calling the handler.
     */
    private void getUrlWithVersion(final String oldUrl, final GameCore.UrlVersionHandler handler) {
        Thread uvthread = new Thread() {
            public void run() {
                try {
                    Random rand = new Random();
                    // The random query value keeps each request distinct, so no cached copy of the
                    // config is returned.
                    String url = oldUrl + "/app.native.config" + "?rand=" + rand.nextInt();
                    String retStr = HttpClient.getInstance().StringGet(url);
                    if (retStr == null || retStr.equals("")) {
                        UtilLog.e("laya", "getUrlWithVersion error1" + url);
                        mUpdateHandler.sendEmptyMessage(NetworkError);
                        return;
                    }
                    UtilLog.d("laya", retStr);

                    // Needs a key, a colon, a quoted value and a trailing comma. For example,
                    // addrWss : 'abc', captures abc. Without the comma nothing matches, addrWss
                    // stays empty, and the error3 branch posts NetworkError.
                    Pattern pattern = Pattern.compile("addrWss\\s*:\\s*[\"']([^'\"]+)[\"']\\s*,");
                    String addrWss = "";
                    Matcher matcher = pattern.matcher(retStr);
                    if (matcher.find()) {
                        String matched = matcher.group(0); // 整个匹配项
                        addrWss = matcher.group(1); // 捕获组 1 的值
                        UtilLog.e("laya", matched + " " + addrWss);
                    }

                    if (addrWss == null || addrWss.equals("")) {
                        UtilLog.e("laya", "getUrlWithVersion error3" + url);
                        mUpdateHandler.sendEmptyMessage(NetworkError);
                        return;
                    }
                    // The callback runs on whatever thread HttpClient uses. setGameUrl's handler
                    // moves its own work onto the UI thread.
                    HttpClient.getInstance().WebSocketGet(addrWss, version -> {
                        if (version == null) {
                            UtilLog.e("laya", "getUrlWithVersion error4" + url);
                            mUpdateHandler.sendEmptyMessage(NetworkError);
                            return;
                        }
                        UtilLog.d("laya", "WebSocketGet get" + version);
                        handler.update(version);
                    });
                } catch (Exception exception) {
                    exception.printStackTrace();
                    Sentry.captureException(exception);
                    UtilLog.e("laya", "getUrlWithVersion error2" + oldUrl + " " + exception.getMessage());
                    mUpdateHandler.sendEmptyMessage(NetworkError);
                }
            }
        };
        uvthread.start();
    }

    /**
     * Loads the bundled index.html with a base URL on the local server, so the page runs with the
     * server's origin. Its onPageFinished sends BaseReady, while the thread fetches the remote
     * page that leads to GamePageReady.
     */
    private void initGamePage(String gameUrl, String[] initScript) {
        SplashDialog.setLoadingStage(0);
        String content = Utils.getAssetsFile(mAct, "game/index.html");
        mWebview.loadDataWithBaseURL(mFileServer.getServerUrl() + "/native_index.html", content, "text/html", "utf-8", null);
        UtilLog.d("laya", "initGamePage start " + gameUrl);
        Thread gpagethread = new Thread() {
            @Override
            public void run() {
                try {
                    Random rand = new Random();
                    // Same cache-avoiding random query as in getUrlWithVersion.
                    String url = gameUrl + "/native_index.html" + "?rand=" + rand.nextInt();
                    String retStr = HttpClient.getInstance().StringGet(url);
                    if (retStr == null || retStr.equals("")) {
                        UtilLog.e("laya", "initGamePage error1" + gameUrl);
                        mUpdateHandler.sendEmptyMessage(NetworkError);
                        return;
                    }
                    UtilLog.d("laya", "initGamePage end " + gameUrl);
                    // Called on this background thread. processGamePage only hands its result to
                    // mUpdateHandler, so no view is touched here.
                    processGamePage(retStr, initScript);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    Sentry.captureException(exception);
                    UtilLog.e("laya", "initGamePage error2" + mGameUrl + " " + exception.getMessage());
                    mUpdateHandler.sendEmptyMessage(NetworkError);
                }
            }
        };
        gpagethread.start();
    }

    private void pageIsReady() {
        // Error messages clear initFlag, so a ready pair that arrives after a failure does not
        // start updateDcc.
        if (initFlag) {
            GameCore.getInstance().track("updateDcc");
            mFileServer.updateDcc(mGameUrl);
        }
    }

    private void processGamePage(String content, String[] initScript) {
        // Strips HTML comments first, so script tags that are commented out are never collected.
        Pattern replacePattern = Pattern.compile("<!--[\\s\\S]*?-->");
        Matcher replaceMatcher = replacePattern.matcher(content);
        content = replaceMatcher.replaceAll("");

        // Group 2 is the tag name and group 3 is the attribute text. A closing </script> has empty
        // attributes and adds nothing.
        Pattern pattern = Pattern.compile("<(/|)([\\w.]+)(?: +|)?([^>]*?)(/|)>");
        Matcher matcher = pattern.matcher(content);
        StringBuilder path = new StringBuilder();
        // Each init statement comes first, followed by ";\n", before the loadJs call.
        for (String script : initScript) {
            path.append(script);
            path.append(";\n");
        }

        //首先添加Lib的脚本
        path.append("loadJs([");
        // Records whether any URL was appended, so that the trailing comma can be cut afterwards.
        boolean found = false;

        while (matcher.find()) {
            String type = matcher.group(2);
            if (!Objects.equals(type, "script")) continue;
            String url = "";
            boolean isLaya = false;
            String attrs = matcher.group(3);
            if (attrs != null && !attrs.equals("")) {
                // Only quoted attribute values match. An unquoted attribute such as src=a.js is
                // ignored.
                Pattern attrPattern = Pattern.compile("(\\w+)\\s*=\\s*(\"[^\"]*\"|'[^']*')");
                Matcher attrMatcher = attrPattern.matcher(attrs);
                while (attrMatcher.find()) {
                    String key = attrMatcher.group(1);
                    String value = attrMatcher.group(2);
                    if (key == null || value == null) continue;
                    // Removes the surrounding quotes: "a.js" with its quotes becomes a.js.
                    if (!Objects.equals(value, ""))
                        value = value.substring(1, value.length() - 1);
                    if (key.equals("loader") && value.equals("laya"))
                        isLaya = true;
                    if (key.equals("src"))
                        url = value;
                }
            }
            // Only tags with both loader="laya" and a non-empty src are kept. For example, script
            // tags a.js (with loader laya) and b.js (without it) give loadJs(["a.js"]). A page
            // with no such tags gives loadJs([]).
            if (isLaya && !url.equals("")) {
                found = true;
                path.append("\"").append(url).append("\",");
            }
        }
        // Cuts the comma after the last URL. Without it the output would be ["a.js",].
        if (found)
            path.setLength(path.length() - 1);
        path.append("]);\n");
        UtilLog.d("laya", "processGamePage path=>" + path);
        Message m = new Message();
        m.what = GamePageReady;
        m.obj = path.toString();
        mUpdateHandler.sendMessage(m);
    }

    /**
     * JSONObject.quote turns each argument into an escaped string literal, so quotes or newlines
     * in result cannot break the generated call.
     */
    public void callBackToJS(String objName, String funcName, String result) {
        String jsString = "window.jsBriage.callBackToJS(" + JSONObject.quote(objName) + ", " + JSONObject.quote(funcName) + ", " + JSONObject.quote(result) + ")";
        Message m = new Message();
        m.what = CallBackToJS;
        m.obj = jsString;
        mUpdateHandler.sendMessage(m);
    }

    /**
     * Hides and blanks the link view and turns off its scripts, but keeps the view so openLink can
     * reuse it.
     */
    public void closeLink() {
        if (mLinkWebview != null) {
            mLinkWebview.setVisibility(View.INVISIBLE);
            mLinkWebview.getSettings().setJavaScriptEnabled(false);
            mLinkWebview.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            mLinkWebview.onPause();
        }
    }

    /**
     * Closes the server connections and detaches each view from its parent before destroying it.
     * Both fields end up null, so initView will build new views and a new server.
     */
    public void destroy() {
        if (mFileServer != null) {
            mFileServer.closeAllConnections();
            mFileServer = null;
        }

        if (mWebview != null) {
            ViewParent parent = mWebview.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(mWebview);
            }
            mWebview.getSettings().setJavaScriptEnabled(false);
            mWebview.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            mWebview.clearHistory();
            mWebview.removeAllViews();
            mWebview.destroy();
            mWebview.clearFormData();
            mWebview.clearAnimation();
            mWebview = null;
        }

        if (mLinkWebview != null) {
            ViewParent parent = mLinkWebview.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(mLinkWebview);
            }
            mLinkWebview.getSettings().setJavaScriptEnabled(false);
            mLinkWebview.clearHistory();
            mLinkWebview.removeAllViews();
            mLinkWebview.destroy();
            mLinkWebview = null;
        }
    }

    /**
     * Needs mAct to be set and a layout that contains R.id.layer. The view starts invisible until
     * openLink shows it.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void initLinkWebview() {
        mLinkWebview = new WebView(mAct);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        mLinkWebview.setLayoutParams(param);
        RelativeLayout layer = mAct.findViewById(R.id.layer);
        layer.addView(mLinkWebview);

        mLinkWebview.setBackgroundColor(Color.parseColor("#ffffff"));
        mLinkWebview.setVerticalScrollBarEnabled(false);
        mLinkWebview.setInitialScale(0);
        mLinkWebview.setVisibility(View.INVISIBLE);
        mLinkWebview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        WebViewClient wvcb = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        };
        mLinkWebview.setWebViewClient(wvcb);
        WebSettings mSettings = mLinkWebview.getSettings();
        mSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        mSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        mSettings.setJavaScriptEnabled(true);
        mSettings.setUseWideViewPort(true);
        mSettings.setDatabaseEnabled(true);
        mSettings.setGeolocationEnabled(false);
        mSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        mSettings.setDomStorageEnabled(true);
        mSettings.setMediaPlaybackRequiresUserGesture(false);

        mSettings.setAllowFileAccess(false);

        mSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        mSettings.setAllowContentAccess(false);

        mSettings.setAllowFileAccess(true);
    }

    /**
     * Calling this again tears everything down through destroy, the server included, and builds it
     * all anew. An Activity argument of null keeps the previous mAct.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public boolean initView(Activity activity) {
        if (activity != null) {
            mAct = activity;
        }
        if (mWebview != null) {
            destroy();
        }

        if (mFileServer == null) {
            // Tries ports 34500 through 34599 in turn. Only the hundredth failure is sent to
            // Sentry. If every attempt fails, mFileServer stays null, and initGamePage would then
            // fail when it reads the server URL.
            int port = 34500;
            for (int tryTime = 0; tryTime < 100; tryTime++) {
                try {
                    mFileServer = new Server(mAct, port);
                    break;
                } catch (IOException exception) {
                    exception.printStackTrace();
                    if (tryTime >= 99) {
                        Sentry.captureException(exception);
                    }
                    UtilLog.e("laya", "WebServer start failed" + exception.getMessage());
                    port++;
                }
            }
        }
        mWebview = new WebView(mAct);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        mWebview.setLayoutParams(param);
        RelativeLayout layer = mAct.findViewById(R.id.layer);
        layer.addView(mWebview);

        mWebview.setBackgroundColor(Color.parseColor("#000000"));
        mWebview.setVerticalScrollBarEnabled(false);
        mWebview.setInitialScale(0);
        // Clears the cache, so pages and scripts are fetched fresh for each new view.
        mWebview.clearCache(true);
        WebSettings mSettings = mWebview.getSettings();
        mSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        mSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        mSettings.setJavaScriptEnabled(true);
        mSettings.setUseWideViewPort(true);
        mSettings.setDatabaseEnabled(false);
        mSettings.setGeolocationEnabled(false);

        mSettings.setDomStorageEnabled(true);
        mSettings.setMediaPlaybackRequiresUserGesture(false);

        mSettings.setAllowFileAccess(false);
        mSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        mSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        mSettings.setAllowContentAccess(false);
        // Remote debugging stays off until the game asks for it (setDebug).
        WebView.setWebContentsDebuggingEnabled(false);

        // The bridge is exposed as window.javaBriage. Its method is called off the UI thread, so
        // each call is posted to the main handler. The target is chosen by a substring of the
        // object name: a name containing .JSBridge goes to JSBridge, and one containing .Market
        // goes to Market.
        class JavaScriptInterface {
            @JavascriptInterface
            public void call(String object_name, String method_name, String param) {
                if (object_name.contains(".JSBridge")) {
                    mUpdateHandler.post(() -> JSBridge.callFunc(method_name, param));
                } else if (object_name.contains(".Market")) {
                    mUpdateHandler.post(() -> Market.callFunc(method_name, param));
                } else {
                    UtilLog.e("laya", "JavaScriptInterface call error no obj");
                }
            }
        }

        WebChromeClient wcc = new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cmd) {
                // Only error-level console messages are logged and consumed by returning true. Any
                // other level returns false and gets the default handling.
                if (cmd.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    UtilLog.e("laya", "js log " + cmd.message() + " -- From line "
                            + cmd.lineNumber() + " of "
                            + cmd.sourceId() + "");
                    return true;
                }
                return false;
            }
        };

        WebViewClient wvcb = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                UtilLog.d("laya", "onPageFinished: " + url);
                GameCore.getInstance().track("baseReady");
                mUpdateHandler.sendEmptyMessage(BaseReady);
            }

            @TargetApi(26)
            @Override
            public boolean onRenderProcessGone(WebView view, final RenderProcessGoneDetail detail) {
                // didCrash false means the system ended the renderer to reclaim memory. Returning
                // true tells the system the app has handled the loss, so the app keeps running.
                if (!detail.didCrash()) {
                    if (view == mLinkWebview) {
                        // 移除并销毁旧的 mLinkWebview
                        if (mLinkWebview != null) {
                            ViewParent parent = mLinkWebview.getParent();
                            if (parent != null) {
                                ((ViewGroup) parent).removeView(mLinkWebview);
                            }
                            mLinkWebview.destroy();
                        }
                        // The new link view is closed straight away, so it starts hidden, blank
                        // and paused.
                        initLinkWebview();
                        closeLink();

                        return true; // 预防 App 闪退
                    }

                    UtilLog.e("laya", "System killed the WebView rendering process to reclaim memory. Recreating...");

                    // 移除并销毁旧的 WebView
                    if (mWebview != null) {
                        ViewParent parent = mWebview.getParent();
                        if (parent != null) {
                            ((ViewGroup) parent).removeView(mWebview);
                        }
                        mWebview.destroy();
                        // The reload makes a new view; until then scripts have no view to reach.
                        mWebview = null;
                    }
                    mUpdateHandler.sendEmptyMessage(WebviewCrash);
                    return true; // 预防 App 闪退
                } else {
                    // A real crash returns false and is left to the system.
                    UtilLog.e("laya", "The WebView rendering process crashed!");
                    return false;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                UtilLog.d("laya", "shouldOverrideUrlLoading: " + url);
                return true;
            }
        };

        mWebview.addJavascriptInterface(new JavaScriptInterface(), "javaBriage");
        mWebview.setWebChromeClient(wcc);
        mWebview.setWebViewClient(wvcb);
        return false;
    }

    /**
     * A one-shot call: it clears initFlag before queueing mGamePage, so a second call does nothing
     * until setGameUrl starts again.
     */
    public void intoGame() {
        if (initFlag) {
            GameCore.getInstance().track("intoGame");
            initFlag = false;
            runJS(mGamePage);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void openLink(String parameter, int notchHeight) {
        float tmpScale = mAct.getResources().getDisplayMetrics().density;

        if (mLinkWebview != null) {
            mLinkWebview.onResume();
            mLinkWebview.getSettings().setJavaScriptEnabled(true);
            try {
                JSONObject object = new JSONObject(parameter);
                mLinkWebview.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                param.topMargin = (int) (object.getInt("y") * tmpScale) + notchHeight;
                param.leftMargin = (int) (object.getInt("x") * tmpScale);
                param.width = (int) (object.getInt("w") * tmpScale);
                param.height = (int) (object.getInt("h") * tmpScale);
                mLinkWebview.setLayoutParams(param);
                mLinkWebview.loadUrl(object.getString("url"));
            } catch (JSONException exception) {
                UtilLog.e("laya", "openLink call error1 " + exception.getMessage());
                exception.printStackTrace();
                mLinkWebview.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Sends a bare message code, so any of the constants above can be triggered from outside.
     */
    public void postMessage(int msg) {
        mUpdateHandler.sendEmptyMessage(msg);
    }

    /**
     * Can be called from any thread, because the script is queued to the main handler. It is
     * dropped if no view exists when the message runs.
     */
    public void runJS(String js) {
        Message m = new Message();
        m.what = RunJs;
        m.obj = js;
        mUpdateHandler.sendMessage(m);
    }

    public void setDebug() {
        mUpdateHandler.sendEmptyMessage(SetDebug);
    }

    public void setGameUrl(String gameUrl, String[] initScript) {
        if (gameUrl.endsWith("/"))
            gameUrl = gameUrl.substring(0, gameUrl.length() - 1);
        if (!gameUrl.startsWith("http://") && !gameUrl.startsWith("https://")) {
            UtilLog.e("laya", "webview gameurl error " + gameUrl);
            return;
        }
        String urlTemp = gameUrl.replace("://", "");
        if (urlTemp.contains("//")) {
            UtilLog.e("laya", "webview gameurl error " + gameUrl);
            return;
        }

        String baseGameUrl = gameUrl;
        getUrlWithVersion(gameUrl, (newUrl) -> mAct.runOnUiThread(() -> {
            if (mWebview != null) {
                // While a start is running (initFlag true), later versions are ignored until
                // intoGame or an error clears the flag.
                if (initFlag) {
                    return;
                }
                initFlag = true;
                GameCore.getInstance().clearCheckDccTimer();
                // Both ready flags are reset here, so the page and base signals for this start
                // must arrive again before pageIsReady runs.
                pageReady = false;
                baseReady = false;
                if (!newUrl.equals("main")) {
                    mGameUrl = baseGameUrl + "/" + newUrl;
                } else {
                    mGameUrl = baseGameUrl;
                }
                mGamePage = "";
                initGamePage(mGameUrl, initScript);
            }
        }));
    }

    public void softKeyboardEvt(Boolean isShown, int height) {
        // The generated script checks that app, app.manager and its event function exist before
        // firing onSoftKeyboard, with the flag and the height as arguments.
        runJS("if(app&&app.manager&&app.manager.event) app.manager.event(\"onSoftKeyboard\", [" + isShown + ", " + height + "])");
    }
}
