/*
 * Drives the Laya native game engine. It resolves the game's version over HTTP and WebSocket,
 * serves the game through a local loopback HTTP server, and then configures and shows the engine
 * view. The flow is setParam and setGameUrl, where the config is fetched on a worker thread and
 * the result is applied on the UI thread and passed to Server.updateDcc. Once initFlag is set,
 * intoGame calls game_plugin_set_option, game_plugin_init and game_plugin_get_view in that order.
 * initFlag is shared by the version callback, intoGame and the main-thread error handler, and
 * lifecycle forwards do nothing until game_plugin_init has finished.
 */
package engine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.jallabex.pjj.R;

import game.SplashDialog;
import game.UtilLog;

import io.sentry.Sentry;

import java.io.File;
import java.io.IOException;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eldetia.game.conch.ILayaEventListener;
import eldetia.game.conch.ILayaGameEgine;
import eldetia.game.conch.LayaConch5;

import org.json.JSONException;
import org.json.JSONObject;

public class LayaEngine {
    @SuppressLint("StaticFieldLeak")
    public static LayaEngine _instance;
    public ILayaGameEgine mLayaGameEngine;
    private final Context mContext;
    /**
     * 游戏根目录
     */
    private String mGameUrl = "";
    /**
     * 本地文件服务器
     */
    private Server mFileServer = null;
    private Activity mAct;
    /**
     * Runs on the main looper, so error codes posted from worker threads through postMessage or
     * getUrlWithVersion reach GameCore on the UI thread. Both handled codes clear initFlag so that
     * a later version result is accepted again.
     */
    private final Handler mUpdateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WebviewEngine.NetworkError:
                    initFlag = false;
                    UtilLog.e("laya", "reloadPage webview" + " net error");
                    GameCore.getInstance().dccReloadPage(null, null);
                    break;
                case WebviewEngine.SpaceError:
                    initFlag = false;
                    UtilLog.e("laya", "reloadPage webview" + " net error");
                    // The storage error passes its own message text to the reload, while the
                    // network error passes null.
                    GameCore.getInstance().dccReloadPage("手机空间不足", null);
                    break;
            }
        }
    };
    /**
     * True while an applied version result has not yet been consumed by intoGame. It stops a
     * second result from being applied.
     */
    private boolean initFlag = false;
    private String sdkFlag;
    private int[] flags;
    private int notchHeight;
    /**
     * Set only at the end of game_plugin_init and gates the lifecycle forwards.
     */
    private boolean inited;

    private LayaEngine(Context con) {
        mContext = con;
        mLayaGameEngine = new LayaConch5(con);
        _instance = this;
    }

    private String getCacheDir() {
        // Drops the last path segment of the app cache directory: /a/b/cache splits into "", a, b
        // and cache, and the loop rebuilds /a/b/ with a trailing slash.
        File file_temp = mContext.getCacheDir();
        String file_path = file_temp.toString();
        String[] file_list = file_path.split("/");
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < file_list.length - 1; i++) {
            ret.append(file_list[i]).append("/");
        }
        return ret.toString();
    }

    public static LayaEngine getInstance() {
        return _instance;
    }

    /**
     * The work runs on a new thread because StringGet blocks. Every failure posts NetworkError
     * instead of calling the handler.
     */
    private void getUrlWithVersion(String url, GameCore.UrlVersionHandler handler) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Random rand = new Random();
                    // A random query value makes each fetch of app.native.config a distinct URL,
                    // alongside the no-cache header.
                    String gameConfigUrl = url + "/" + "app.native.config" + "?rand=" + rand.nextInt();
                    String result = HttpClient.getInstance().StringGet(gameConfigUrl);

                    // StringGet yields null or an empty string on any failure, so both mean a
                    // network error.
                    if (result == null || result.equals("")) {
                        UtilLog.e("laya", "getUrlWithVersion error1" + gameConfigUrl);
                        mUpdateHandler.sendEmptyMessage(WebviewEngine.NetworkError);
                        return;
                    }
                    UtilLog.d("laya", result);

                    //创建 Pattern 对象
                    Pattern pattern = Pattern.compile("addrWss\\s*:\\s*[\"\']([^\'\"]+)[\"\']\\s*,");

                    //创建 Matcher 对象
                    Matcher matcher = pattern.matcher(result);
                    // The pattern looks for addrWss, a colon and a single- or double-quoted value
                    // followed by a comma, so addrWss : 'X', captures X. Without the trailing
                    // comma nothing matches and wsUrl stays empty.
                    String wsUrl = "";

                    // 检查是否有匹配项
                    if (matcher.find()) {
                        // 获取整个匹配和第一个捕获组
                        String match = matcher.group(0);
                        wsUrl = matcher.group(1);
                        UtilLog.e("laya", match + " " + wsUrl);
                    }

                    if (wsUrl == null || wsUrl.equals("")) {
                        UtilLog.e("laya", "getUrlWithVersion error3" + gameConfigUrl);
                        mUpdateHandler.sendEmptyMessage(WebviewEngine.NetworkError);
                        return;
                    }

                    // The callback runs on an OkHttp thread. A null version means the socket
                    // closed or failed without a reply.
                    HttpClient.getInstance().WebSocketGet(wsUrl, version -> {
                        if (version == null) {
                            UtilLog.e("laya", "getUrlWithVersion error4" + gameConfigUrl);
                            mUpdateHandler.sendEmptyMessage(WebviewEngine.NetworkError);
                            return;
                        }

                        UtilLog.d("laya", "WebSocketGet get" + version);
                        handler.update(version);
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    Sentry.captureException(e);
                    UtilLog.e("laya", "getUrlWithVersion error2" + url + " " + e.getMessage());
                    mUpdateHandler.sendEmptyMessage(WebviewEngine.NetworkError);
                }
            }
        }.start();
    }

    public static void newLayaEngine(Context con) {
        _instance = new LayaEngine(con);
    }

    public View game_plugin_get_view() {
        UtilLog.d("laya", "game_plugin_get_view");
        return mLayaGameEngine.getAbsLayout();
    }

    /**
     * Needs mGameUrl of at least two characters, mContext to be an Activity, and flags with at
     * least two entries. The extra params JSON holds notchHeight, sdkFlag as a key set to 1,
     * package from flags[0], clientType from flags[1] and versionTag.
     */
    public void game_plugin_init(int threadNum, int notchHeight, String sdkFlag, String verTag, int[] flags) {
        String gameUrl = mGameUrl;

        UtilLog.d("laya", "game_plugin_init url =" + mGameUrl);

        if (gameUrl == null || gameUrl.length() < 2) {
            UtilLog.e("laya", "引擎初始化失败，没有游戏地址 gameUrl = " + mGameUrl);
            return;
        }

        mLayaGameEngine.setIsPlugin(false);
        mLayaGameEngine.setGameUrl(gameUrl);

        UtilLog.d("laya", "url=" + gameUrl);
        mLayaGameEngine.setAlertTitle(mContext.getString(R.string.alert_dialog_title));
        mLayaGameEngine.setStringOnBackPressed(mContext.getString(R.string.on_back_pressed));
        mLayaGameEngine.setDownloadThreadNum(threadNum);
        mLayaGameEngine.setAppCacheDir(getCacheDir());
        mLayaGameEngine.setExpansionZipDir("", "");
        AssetManager asset = mContext.getAssets();
        mLayaGameEngine.setAssetInfo(asset);

        LayaGameListener interactListener = new LayaGameListener();
        interactListener.activity = (Activity) mContext;
        mLayaGameEngine.setLayaEventListener(interactListener);
        mLayaGameEngine.setInterceptKey(true); // 拦截 back 键
        // onCreate comes after every setter, so the engine starts with its URL, cache dir, assets
        // and listener already in place.
        mLayaGameEngine.onCreate();
        LayaConch5 layaConch5 = (LayaConch5) mLayaGameEngine; //这里做了简化，直接把传入的mLayaGameEngine强制转换为LayaConch5,在具体使用中可以其他方式获得LayaConch5(例如新建个lConch5)

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("notchHeight", notchHeight);
            jsonObject.put(sdkFlag, 1);

            jsonObject.put("package", flags[0]);
            jsonObject.put("clientType", flags[1]);
            jsonObject.put("versionTag", verTag);
            layaConch5.setParamExt(jsonObject.toString());
        } catch (JSONException e) {
            UtilLog.e("laya", "game_plugin_init error1 " + e.toString());
            e.printStackTrace();
        }
        // Runs even when building the JSON failed, in which case no extra params were set.
        layaConch5.setRuntimeExt();

        UtilLog.d("laya", "game_plugin_init soPath=" + layaConch5.getSoPath() + " jarfile=" + layaConch5.getJarFile() + " appcache=" + layaConch5.getAppCacheDir());
        inited = true; // 执行 game_plugin_init 后，会把引擎进行初始化
    }

    public void game_plugin_onDestory() {
        if (inited) mLayaGameEngine.onDestroy();
    }

    public void game_plugin_onPause() {
        if (inited) mLayaGameEngine.onPause();
    }

    public void game_plugin_onResume() {
        if (inited) mLayaGameEngine.onResume();
    }

    public void game_plugin_onStop() {
        if (inited) mLayaGameEngine.onStop();
    }

    /**
     * Keys match case-insensitively and unknown keys are ignored. For localize, only the value
     * "true" in any case turns offline mode on.
     */
    public void game_plugin_set_option(String key, String value) {
        UtilLog.d("laya", "game_plugin_set_option key=" + key + " value=" + value);
        if (key.equalsIgnoreCase("gameUrl")) {
            mGameUrl = value;
        } else if (key.equalsIgnoreCase("localize")) {
            boolean isOffline = value.equalsIgnoreCase("true");
            mLayaGameEngine.setLocalizable(isOffline);
        }
    }

    /**
     * A null activity keeps the one stored before. The loop tries ports 34500 through 34599 and
     * keeps the first Server whose start succeeds; if all of them fail, mFileServer stays null.
     */
    public void initView(Activity activity) {
        if (activity != null) {
            this.mAct = activity;
        }

        if (mFileServer == null) {
            int defaultPort = 34500;
            int retryCount = 100;

            // 端口被占用时依次尝试下一个端口
            for (int i = 0; i < retryCount; i++) {
                int port = defaultPort + i;

                try {
                    mFileServer = new Server(this.mAct, port);
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    // Only the hundredth failure is reported to Sentry; earlier failures are only
                    // logged.
                    if (i >= retryCount - 1) {
                        Sentry.captureException(e);
                    }

                    UtilLog.e("laya", "WebServer start failed" + e.getMessage());
                }
            }
        }
    }

    public void intoGame() {
        if (initFlag) {
            // The game loads from the local server, not from the remote URL, so its requests go
            // through Server.serve and CacheManager. initFlag is cleared before init, so repeated
            // calls do nothing until setGameUrl applies a new version. The values from setParam
            // are used here.
            String url = mFileServer.getServerUrl() + "/laya_native_index.html";
            GameCore.getInstance().track("intoGame");
            initFlag = false;
            
            LayaEngine.getInstance().game_plugin_set_option("localize", "false");
            LayaEngine.getInstance().game_plugin_set_option("gameUrl", url);
            LayaEngine.getInstance().game_plugin_init(10, notchHeight, sdkFlag, "ly", flags);
            View v = LayaEngine.getInstance().game_plugin_get_view();
            // Replaces the activity's content with the engine's view.
            mAct.setContentView(v);
        }
    }

    /**
     * Lets other code post the same error codes to the main-thread handler.
     */
    public void postMessage(int id) {
        mUpdateHandler.sendEmptyMessage(id);
    }

    public void setParam(String sdkFlag, int notchHeight, int[] flags) {
        this.sdkFlag = sdkFlag;
        this.notchHeight = notchHeight;
        this.flags = flags;
    }

    public void setGameUrl(String gameUrl) {
        // Only one trailing slash is removed.
        if (gameUrl.endsWith("/")) {
            gameUrl = gameUrl.substring(0, gameUrl.length() - 1);
        }
        String baseUrl = gameUrl;
        // The version callback arrives off the UI thread, so the result is applied through
        // runOnUiThread, where initFlag is read and written.
        getUrlWithVersion(gameUrl, version -> {
            mAct.runOnUiThread(() -> {
                // A result is ignored while an earlier one is still waiting for intoGame.
                if (initFlag) {
                    return;
                }

                initFlag = true;
                GameCore.getInstance().clearCheckDccTimer();
                String newUrl = version;
                // Example: base B with version v12 gives B/v12. The version main means the base
                // URL itself.
                if (!newUrl.equals("main")) {
                    newUrl = baseUrl + "/" + newUrl;
                } else {
                    newUrl = baseUrl;
                }

                this.mGameUrl = newUrl;
                SplashDialog.setLoadingStage(0);
                // Passes the resolved URL to the local server's cache layer. mFileServer must
                // already exist from initView.
                mFileServer.updateDcc(mGameUrl);
            });
        });
    }

    static class LayaGameListener implements ILayaEventListener {
        public Activity activity;

        @Override
        public void destory() {
        }

        /**
         * Finishes the activity and then ends the process with status 0.
         */
        @Override
        public void ExitGame() {
            UtilLog.d("laya", "======exit");
            activity.finish();
            activity = null;
            System.exit(0);
        }

        @Override
        public void showAssistantTouch(boolean isShow) {
        }
    }
}
