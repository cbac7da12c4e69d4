/*
 * Drives the game through the WebviewEngine singleton. init picks the web view kind and sets
 * versionTag; startEngine builds JavaScript environment lines from its arguments and the config
 * asset and hands them to the engine; the restart and error callbacks reload that same URL and
 * environment on the UI thread. mAct, versionTag, mUrl, mEnv and mNotchHeight are shared state, so
 * init must run before startEngine, and startEngine before any reload or external link call, or
 * these still hold null or 0.
 */
package engine;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.jallabex.pjj.R;

import game.SplashDialog;
import game.UtilLog;

import java.util.HashMap;

class WebViewImpl extends CoreInterface {

    /**
     * Zero until startEngine stores the notch height.
     */
    private int mNotchHeight = 0;
    private String mUrl;
    private String[] mEnv;



    @Override
    public void initUI(Activity activity) {
        activity.setContentView(R.layout.activity_main);
    }

    @Override
    public void init(Activity mainActivity){
        mAct = mainActivity;

        dataInfo();

        // versionTag stays "wb" unless initView returns true, which also records "x5webview" as
        // gameCore in mData; startEngine reads versionTag later, so it must follow init.
        versionTag = "wb";
        if (WebviewEngine.getInstance().initView(mainActivity)){
            mData.put("gameCore", "x5webview");
            versionTag = "x5";
        }

        WebviewEngine.getInstance().initLinkWebview();

        View contentView = mainActivity.findViewById(R.id.layer);
        ViewTreeObserver vto = contentView.getViewTreeObserver();
        // Only the keyboard visibility and height reach the engine; the keyboard's top and the screen
        // height from the listener are ignored.
        vto.addOnGlobalLayoutListener(new GlobalLayoutListener(contentView,(isKeyboardShow, keyboardHeight, keyboardY, screenHeight) -> WebviewEngine.getInstance().softKeyboardEvt(isKeyboardShow, keyboardHeight)));
    }

    @Override
    public void setDebug(boolean isDebug) {
        // Only true turns debug on; false leaves the engine as it is.
        if (isDebug) {
            WebviewEngine.getInstance().setDebug();
        }
    }

    @Override
    public void startEngine(String url, String sdkFlag, int notchHeight,int[] flags) {
        mUrl = url;
        // Missing flags default to 1; for example, {7} gives package 7 and clientType 1.
        int packageId = flags.length > 0 ? flags[0] : 1;
        int clientType = flags.length > 1 ? flags[1] : 1;
        // Each entry is a JavaScript statement for the page; the last is the text of
        // game/config.js, or an empty string if the asset can't be read.
        mEnv = new String[]{
                "window.notchHeight=" + notchHeight,
                "window." + sdkFlag + " = 1",
                "window.package = " + packageId,
                "window.versionTag = \"" + versionTag + "\"",
                "window.clientType = " + clientType,
                Utils.getAssetsFile(mAct, "game/config.js")
        };

        // Kept so setExternalLinkEx can pass it to openLink.
        mNotchHeight = notchHeight;

        WebviewEngine.getInstance().setGameUrl(mUrl, mEnv);
    }

    @Override
    public void implIntoGame() {
        SplashDialog.setLoadingStage(3);
        WebviewEngine.getInstance().intoGame();
    }

    @Override
    public void runJS(String js) {
        WebviewEngine.getInstance().runJS(js);
    }

    @Override
    public void callBackToJS(String objName, String funcName, String result) {
        WebviewEngine.getInstance().callBackToJS(objName, funcName, result);
    }

    @Override
    public void implPostMessage(int eventId) {
        WebviewEngine.getInstance().postMessage(eventId);
    }

    /**
     * 重新开始app
     * */
    @Override
    public void restartApp() {
        // Shows splash stage 1, re-initialises the view with a null activity, then reloads the URL
        // and environment saved by startEngine; all of it runs on the UI thread.
        mAct.runOnUiThread(() -> {
            SplashDialog.showSplashDialog(mAct, 1, true);
            WebviewEngine.getInstance().initView(null);
            WebviewEngine.getInstance().setGameUrl(mUrl, mEnv);
        });
    }
    /**
     * dcc error
     * */
    @Override
    protected void dccErrorCallback() {
        mAct.runOnUiThread(() -> {
            // Same reload steps as restartApp.
            SplashDialog.showSplashDialog(mAct, 1, true);
            WebviewEngine.getInstance().initView(null);
            WebviewEngine.getInstance().setGameUrl(mUrl, mEnv);
        });
    }

    /**
     * web error
     * */
    @Override
    protected void webErrorCallback(String errorMsg) {
        mAct.runOnUiThread(() -> {
            // An empty message skips the toast but still reloads.
            if(errorMsg.length() > 0){
                Toast.makeText(mAct, errorMsg, Toast.LENGTH_SHORT).show();
            }

            SplashDialog.showSplashDialog(mAct, 1, true);
            WebviewEngine.getInstance().initView(null);
            WebviewEngine.getInstance().setGameUrl(mUrl, mEnv);
        });
    }

    @Override
    public void setExternalLinkEx(String url) {
        UtilLog.d("laya", "setExternalLinkEx " + url);
        WebviewEngine.getInstance().openLink(url, mNotchHeight);
    }

    @Override
    public void closeExternalLink() {
        UtilLog.d("laya", "closeExternalLink");
        WebviewEngine.getInstance().closeLink();
    }

    /**
     * app状态监听
     * */
    @Override
    public void onPause(boolean isLoaded) {
    }
    @Override
    public void onStop(boolean isLoaded) {
    }
    @Override
    public void onResume(boolean isLoaded) {
    }
    @Override
    public void onDestroy(boolean isLoaded) {
        // Only destroy reaches the engine; the pause, stop and resume hooks do nothing.
        WebviewEngine.getInstance().destroy();
    }

    WebViewImpl(){
        // mData is created here so init can write gameCore into it.
        mData = new HashMap<>();
    }
}
