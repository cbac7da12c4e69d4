package engine;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.jallabex.pjj.R;

import game.SplashDialog;
import game.UtilLog;

import java.util.HashMap;

class FirefoxImpl extends CoreInterface {
    private String mUrl;
    private String[] mEnv;
    private int mNotchHeight = 0;

    FirefoxImpl() {
        mData = new HashMap<>();
    }

    @Override
    public void callBackToJS(String com, String func, String ret) {
        FirefoxEngine.getInstance().callBackToJS(com, func, ret);
    }

    @Override
    public void closeExternalLink() {
        UtilLog.d("laya", "closeExternalLink");
        FirefoxEngine.getInstance().closeLink();
    }

    /**
     * The three restart paths reuse the stored activity, mUrl and mEnv. They depend on startEngine
     * having run first.
     */
    @Override
    protected void dccErrorCallback() {
        mAct.runOnUiThread(() ->  {
            SplashDialog.showSplashDialog(mAct, 1, true);
            FirefoxEngine.getInstance().initView(null);
            FirefoxEngine.getInstance().setGameUrl(mUrl, mEnv);
        });
    }

    @Override
    public void implIntoGame() {
        SplashDialog.setLoadingStage(3);
        FirefoxEngine.getInstance().intoGame();
    }

    @Override
    public void implPostMessage(int obCode) {
        FirefoxEngine.getInstance().postMessage(obCode);
    }

    @Override
    public void init(Activity act) {
        // versionTag is set here and read by startEngine, so init must come before startEngine.
        mAct = act;
        dataInfo();
        versionTag = "fx";
        FirefoxEngine.getInstance().initView(mAct);
        FirefoxEngine.getInstance().initLinkWebview();

        View coreLayer = act.findViewById(R.id.layer);
        // Keyboard visibility and height changes are forwarded to the game as onSoftKeyboard.
        coreLayer.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(coreLayer, (isShowing, keyboadHeight, orientation, realRootHeight) -> {
            FirefoxEngine.getInstance().softKeyboardEvt(isShowing, keyboadHeight);
        }));
    }

    @Override
    public void initUI(Activity act) {
        act.setContentView(R.layout.activity_main);
    }

    @Override
    public void onDestroy(boolean init) {
        FirefoxEngine.getInstance().destroy();
    }

    @Override
    public void onPause(boolean init) {
    }

    @Override
    public void onResume(boolean init) {
    }

    @Override
    public void onStop(boolean init) {
    }

    @Override
    public void restartApp() {
        mAct.runOnUiThread(() ->  {
            SplashDialog.showSplashDialog(mAct, 1, true);
            FirefoxEngine.getInstance().initView(null);
            FirefoxEngine.getInstance().setGameUrl(mUrl, mEnv);
        });
    }

    @Override
    public void runJS(String func) {
        FirefoxEngine.getInstance().runJS(func);
    }

    @Override
    public void setDebug(boolean b) {
        if (b) {
            FirefoxEngine.getInstance().setDebug();
        }
    }

    @Override
    public void setExternalLinkEx(String link) {
        UtilLog.d("laya", "setExternalLinkEx " + link);
        FirefoxEngine.getInstance().openLink(link, mNotchHeight);
    }

    @Override
    public void startEngine(String gameUrl, String eventName, int notchHeight, int[] version) {
        mUrl = gameUrl;
        // Missing version entries default to 1. For example, {} gives package 1 and clientType 1,
        // and {3} gives package 3 and clientType 1.
        int market = version.length > 0 ? version[0] : 1;
        int type = version.length > 1 ? version[1] : 1;
        // Each entry becomes a statement followed by ";\n" ahead of loadJs. The last entry is the
        // raw text of config.js.
        String[] env = new String[]{
                "window.notchHeight=" + notchHeight,
                "window." + eventName + " = 1",
                "window.package = " + market,
                "window.versionTag = \"" + versionTag + "\"",
                "window.clientType = " + type,
                Utils.getAssetsFile(mAct, "game/config.js")
        };
        mEnv = env;

        mNotchHeight = notchHeight;
        FirefoxEngine.getInstance().setGameUrl(mUrl, env);
    }

    @Override
    protected void webErrorCallback(String msg) {
        mAct.runOnUiThread(() ->  {
            // An empty message skips the toast but still restarts the page.
            if (msg.length() > 0) {
                Toast.makeText(mAct, msg, Toast.LENGTH_SHORT).show();
            }
            SplashDialog.showSplashDialog(mAct, 1, true);
            FirefoxEngine.getInstance().initView(null);
            FirefoxEngine.getInstance().setGameUrl(mUrl, mEnv);
        });
    }
}
