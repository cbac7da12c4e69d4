/*
 * Maps the generic CoreInterface hooks onto LayaEngine and the Conch JNI bridge. init must run
 * first: it loads config.ini, creates the LayaEngine singleton and starts its local file server.
 * After that, startEngine begins the version lookup and implIntoGame shows the game. Lifecycle
 * calls are forwarded only once the game is loaded. The error callbacks either reload the runtime
 * page through JavaScript or rerun the version lookup with the URL kept from startEngine.
 */
package engine;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import game.SplashDialog;

import java.io.InputStream;
import java.util.HashMap;

import eldetia.game.browser.ConchJNI;
import eldetia.game.browser.ExportJavaFunction;
import eldetia.game.config.config;

class LayaNativeImpl extends CoreInterface {
    private String mUrl;

    LayaNativeImpl() {
        mData = new HashMap<>();
    }

    @Override
    public void setDebug(boolean isDebug) {

    }

    @Override
    public void init(Activity act) {
        mAct = act;
        dataInfo();
        versionTag = "ly";

        // Reads config.ini as a classpath resource under /assets, not through the AssetManager.
        InputStream fstream = getClass().getResourceAsStream("/assets/config.ini");
        config.GetInstance().init(fstream);

        LayaEngine.newLayaEngine(mAct);
        LayaEngine.getInstance().initView(mAct);
    }

    @Override
    public void startEngine(String url, String sdkFlag, int notchHeight, int[] flags) {
        // setParam must come before setGameUrl because intoGame later reads these values.
        LayaEngine.getInstance().setParam(sdkFlag, notchHeight, flags);
        // Kept so that dccErrorCallback can restart the same lookup.
        mUrl = url;
        LayaEngine.getInstance().setGameUrl(mUrl);
    }

    @Override
    public void implIntoGame() {
        SplashDialog.setLoadingStage(3);
        LayaEngine.getInstance().intoGame();
    }

    @Override
    public void implPostMessage(int id) {
        LayaEngine.getInstance().postMessage(id);
    }

    @Override
    public void onResume(boolean isLoaded) {
        if (isLoaded) {
            LayaEngine.getInstance().game_plugin_onResume();
        }
    }

    @Override
    public void onPause(boolean isLoaded) {
        if (isLoaded) {
            LayaEngine.getInstance().game_plugin_onPause();
        }
    }

    @Override
    public void onDestroy(boolean isLoaded) {
        if (isLoaded) {
            LayaEngine.getInstance().game_plugin_onDestory();
        }
    }

    @Override
    public void onStop(boolean isLoaded) {
        if (isLoaded) {
            LayaEngine.getInstance().game_plugin_onStop();
        }
    }

    @Override
    public void restartApp() {
        //直接重启APP
        PackageManager pm = mAct.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(mAct.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mAct.startActivity(intent);
        // The process is killed right after the launch activity starts in a new task, so the app
        // comes back as a fresh process.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void runJS(String js) {
        ConchJNI.RunJS(js);
    }

    @Override
    public void callBackToJS(String objName, String funcName, String result) {
        ExportJavaFunction.CallBackToJS(objName, funcName, result);
    }

    @Override
    public void initUI(Activity act) {

    }

    @Override
    public void setExternalLinkEx(String url) {

    }

    @Override
    public void closeExternalLink() {

    }

    @Override
    protected void webErrorCallback(String msg) {

        mAct.runOnUiThread(() -> {
            // An empty message skips the toast but still reloads.
            if (msg.length() > 0) {
                Toast.makeText(mAct, msg, Toast.LENGTH_SHORT).show();
            }

            // Loads conch's preset URL when one is set, otherwise the fixed runtime page.
            ConchJNI.RunJS("loadConchUrl(window.conch.presetUrl || \"http://runtime.layabox.com/layaplayer/index.html\");");
        });
    }

    @Override
    protected void dccErrorCallback() {
        // Shows the splash again and then retries the version lookup with the URL saved by
        // startEngine.
        SplashDialog.showSplashDialog(mAct, 1, true);
        LayaEngine.getInstance().setGameUrl(mUrl);
    }
}
