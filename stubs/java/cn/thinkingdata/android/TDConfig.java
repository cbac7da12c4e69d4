/*
 * A small working replacement for the ThinkingData Android SDK (cn.thinkingdata.android), which is
 * not served. Only the members that the app calls. The settings of one analytics project: the
 * context, the app key and the collector URL; events go to <serverUrl>/sync.
 */
package cn.thinkingdata.android;

import android.content.Context;

public class TDConfig {

    final Context context;
    final String appKey;
    final String serverUrl;
    ThinkingAnalyticsSDK instance;

    private TDConfig(Context context, String appKey, String serverUrl) {
        this.context = context.getApplicationContext();
        this.appKey = appKey;
        this.serverUrl = serverUrl;
    }

    public static TDConfig getInstance(Context context, String appKey, String serverUrl) {
        return new TDConfig(context, appKey, serverUrl);
    }
}
