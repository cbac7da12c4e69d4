// Stand-in for the Layabox Conch native engine, which is not served. It runs no game: it keeps
// what its host gives it, shows a plain view naming the game URL, and logs its lifecycle.
package eldetia.game.conch;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Keeps whatever settings its host passes in fields and logs each lifecycle call; onDestroy also
 * notifies the registered listener, if one is set. getAbsLayout builds a single black TextView on
 * first use and resets its text to the current game URL on every call, so a URL set after the view
 * is fetched shows only on the next fetch.
 */
public class LayaConch5 implements ILayaGameEgine {
    private final Context mContext;
    private String mGameUrl = "";
    private String mAppCacheDir = "";
    private String mParamExt = "";
    private String mAlertTitle = "";
    private String mBackPressedText = "";
    private int mThreadNum;
    private boolean mIsPlugin;
    private boolean mInterceptKey;
    private boolean mLocalizable;
    private AssetManager mAssets;
    private ILayaEventListener mListener;
    private TextView mView;

    public LayaConch5(Context context) {
        mContext = context;
    }

    public void setIsPlugin(boolean isPlugin) {
        mIsPlugin = isPlugin;
    }

    public void setGameUrl(String url) {
        mGameUrl = url;
    }

    public String getGameUrl() {
        return mGameUrl;
    }

    public void setAlertTitle(String title) {
        mAlertTitle = title;
    }

    public void setStringOnBackPressed(String text) {
        mBackPressedText = text;
    }

    public void setDownloadThreadNum(int num) {
        mThreadNum = num;
    }

    public void setAppCacheDir(String dir) {
        mAppCacheDir = dir;
    }

    public String getAppCacheDir() {
        return mAppCacheDir;
    }

    public void setExpansionZipDir(String mainZip, String patchZip) {
    }

    public void setAssetInfo(AssetManager assets) {
        mAssets = assets;
    }

    public void setLayaEventListener(ILayaEventListener listener) {
        mListener = listener;
    }

    public void setInterceptKey(boolean intercept) {
        mInterceptKey = intercept;
    }

    public void setLocalizable(boolean localizable) {
        mLocalizable = localizable;
    }

    /**
     * The JSON of values the game page reads at start (notchHeight, package, clientType, ...).
     */
    public void setParamExt(String json) {
        mParamExt = json;
    }

    public String getParamExt() {
        return mParamExt;
    }

    public void setRuntimeExt() {
        Log.d("conch", "runtime ext " + mParamExt);
    }

    public String getSoPath() {
        return mContext.getApplicationInfo().nativeLibraryDir;
    }

    public String getJarFile() {
        return mContext.getApplicationInfo().sourceDir;
    }

    public void onCreate() {
        Log.d("conch", "onCreate url=" + mGameUrl + " threads=" + mThreadNum + " localizable=" + mLocalizable);
    }

    public void onPause() {
        Log.d("conch", "onPause");
    }

    public void onResume() {
        Log.d("conch", "onResume");
    }

    public void onStop() {
        Log.d("conch", "onStop");
    }

    public void onDestroy() {
        Log.d("conch", "onDestroy");
        if (mListener != null) {
            mListener.destory();
        }
    }

    public View getAbsLayout() {
        if (mView == null) {
            mView = new TextView(mContext);
            mView.setBackgroundColor(Color.BLACK);
            mView.setTextColor(Color.WHITE);
            mView.setGravity(Gravity.CENTER);
        }
        mView.setText("Layabox Conch stand-in\n" + mGameUrl);
        return mView;
    }
}
