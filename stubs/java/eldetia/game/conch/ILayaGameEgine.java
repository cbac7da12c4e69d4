// Stand-in for the Layabox Conch native engine, which is not served: the engine calls its host
// makes.
package eldetia.game.conch;

import android.content.res.AssetManager;
import android.view.View;

public interface ILayaGameEgine {
    void setIsPlugin(boolean isPlugin);

    void setGameUrl(String url);

    void setAlertTitle(String title);

    void setStringOnBackPressed(String text);

    void setDownloadThreadNum(int num);

    void setAppCacheDir(String dir);

    void setExpansionZipDir(String mainZip, String patchZip);

    void setAssetInfo(AssetManager assets);

    void setLayaEventListener(ILayaEventListener listener);

    void setInterceptKey(boolean intercept);

    void setLocalizable(boolean localizable);

    void onCreate();

    void onPause();

    void onResume();

    void onStop();

    void onDestroy();

    View getAbsLayout();
}
