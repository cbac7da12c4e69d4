/*
 * Adapts CoreInterface to the FirefoxEngine singleton, forwarding script, callback and message
 * calls to it. startEngine stores the url and the env lines that setGameUrl needs. The restart and
 * error callbacks replay initView(null) and setGameUrl with those stored values on the UI thread,
 * behind a splash dialog. init must run before startEngine, because it sets mAct and versionTag,
 * which the env lines read.
 */
package engine;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.jallabex.pjj.R;

import game.SplashDialog;
import game.UtilLog;

import java.util.HashMap;

class FirefoxImpl extends CoreInterface {
    /**
     * Kept from startEngine so the restart paths can repeat setGameUrl.
     */
    private String mUrl;
    /**
     * Page setup lines that processGamePage places ahead of the loadJs call; the last entry is the
     * content of game/config.js.
     */
    private String[] mEnv;
    private int mNotchHeight = 0;

    FirefoxImpl() {
        mData = new HashMap<>();
    }

    @Override
    public void callBackToJS(String objName, String funcName, String result) {
        FirefoxEngine.getInstance().callBackToJS(objName, funcName, result);
    }

    @Override
    public void closeExternalLink() {
        UtilLog.d("laya", "closeExternalLink");
        FirefoxEngine.getInstance().closeLink();
    }

    /**
     * initView(null) reuses the stored activity and rebuilds the view before the url is resolved
     * again.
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
        mAct = act;
        dataInfo();
        // Must be set before startEngine, which writes it into window.versionTag.
        versionTag = "fx";
        FirefoxEngine.getInstance().initView(mAct);
        FirefoxEngine.getInstance().initLinkWebview();

        View coreLayer = act.findViewById(R.id.layer);
        // Forwards keyboard visibility and height from the layout listener to the page.
        coreLayer.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(coreLayer, (isShowing, keyboardHeight, keyboardY, screenHeight) -> {
            FirefoxEngine.getInstance().softKeyboardEvt(isShowing, keyboardHeight);
        }));
    }

    @Override
    public void initUI(Activity act) {
        act.setContentView(R.layout.activity_main);
    }

    @Override
    public void onDestroy(boolean isLoaded) {
        FirefoxEngine.getInstance().destroy();
    }

    @Override
    public void onPause(boolean isLoaded) {
    }

    @Override
    public void onResume(boolean isLoaded) {
    }

    @Override
    public void onStop(boolean isLoaded) {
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
    public void setDebug(boolean isDebug) {
        // Only true is passed on; false leaves the engine untouched.
        if (isDebug) {
            FirefoxEngine.getInstance().setDebug();
        }
    }

    @Override
    public void setExternalLinkEx(String link) {
        UtilLog.d("laya", "setExternalLinkEx " + link);
        FirefoxEngine.getInstance().openLink(link, mNotchHeight);
    }

    @Override
    public void startEngine(String gameUrl, String sdkFlag, int notchHeight, int[] flags) {
        mUrl = gameUrl;
        // Missing flags default to 1. For example, {} gives package 1 and clientType 1,
        // and {3} gives package 3 and clientType 1.
        int packageId = flags.length > 0 ? flags[0] : 1;
        int clientType = flags.length > 1 ? flags[1] : 1;
        mEnv = new String[]{
                "window.notchHeight=" + notchHeight,
                "window." + sdkFlag + " = 1",
                "window.package = " + packageId,
                "window.versionTag = \"" + versionTag + "\"",
                "window.clientType = " + clientType,
                Utils.getAssetsFile(mAct, "game/config.js")
        };

        // Kept for openLink in setExternalLinkEx.
        mNotchHeight = notchHeight;
        FirefoxEngine.getInstance().setGameUrl(mUrl, mEnv);
    }

    @Override
    protected void webErrorCallback(String msg) {
        mAct.runOnUiThread(() ->  {
            // An empty message shows no toast, but the restart still happens.
            if (msg.length() > 0) {
                Toast.makeText(mAct, msg, Toast.LENGTH_SHORT).show();
            }
            SplashDialog.showSplashDialog(mAct, 1, true);
            FirefoxEngine.getInstance().initView(null);
            FirefoxEngine.getInstance().setGameUrl(mUrl, mEnv);
        });
    }
}
