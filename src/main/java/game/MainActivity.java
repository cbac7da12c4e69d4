/*
 * Boots an Android game client. At creation it applies window and notch settings and starts
 * background network probes, whose results go to the SDK through setData. Once notch info arrives,
 * it picks a game URL from manifest meta-data according to the channel. A worker thread then
 * fetches an allowed version range and either shows an update dialog or posts evt_initEngine to a
 * main-looper Handler, which starts the engine with the chosen URL. The isLoad flag becomes true
 * only after the engine starts and is passed to the GameCore and Sdk lifecycle hooks, while SDK
 * callbacks arrive in onSdkEvent and are forwarded to the game's JavaScript.
 */
package game;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import okhttp3.Headers;
import okhttp3.Response;

import com.jallabex.base.SdkListener;
import com.jallabex.notchlib.INotchScreen;
import com.jallabex.notchlib.NotchScreenManager;
import com.jallabex.pjj.R;
import com.jallabex.sdk.Sdk;

import engine.GameCore;
import engine.HttpClient;

import io.sentry.Sentry;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements SdkListener {
    /**
     * Set true only at the end of initEngine; the pause, resume, stop and destroy forwards pass it
     * on so GameCore and Sdk know whether the engine was started.
     */
    boolean isLoad=false;
    /**
     * Tallest notch rectangle height reported by the notch callback in onCreate, left at 0 when
     * the screen has no notch; handed to startEngine.
     */
    public int notchHeight=0;
    /**
     * Overwritten from the "full.screen" meta-data in onCreate; a missing key reads as 0, which
     * selects the not-in-notch layout, and the value is also passed to the splash dialog.
     */
    public int fullScreen=1;
    /**
     * Set by checkApkUpdate when the installed version is above the allowed maximum, and read by
     * startActivity when it picks the initial game URL.
     */
    public boolean checkServer=false;//true时使用checkServerUrl


    /**
     * Dotted version string from PackageInfo, compared part by part against the server's range in
     * checkApkUpdate.
     */
    private String versionName;
    /**
     * URL passed to startEngine; chosen in startActivity and replaced by mCheckServerUrl when
     * checkApkUpdate finds the version above the maximum.
     */
    private String mGameUrl = "";
    /**
     * Base URL given to Sdk.getUpdateUrl; when it is empty, the version check is skipped and the
     * engine starts at once.
     */
    private String mVersionUrl = "";
    private String mCheckServerUrl = "";


    /**
     * Runs on a worker thread because it does a blocking GET. It expects a body of "min,max" or
     * "min,max,apkUrl". Each path ends in exactly one outcome: an update dialog, a retry dialog,
     * or an evt_initEngine message.
     */
    private void checkApkUpdate(){
        if(mVersionUrl.equals("")){
            mHandler.sendEmptyMessage(evt_initEngine);
            return;
        }
        // An empty body is treated as a failed fetch and leads to the retry dialog rather than to
        // the game.
        String ret= HttpClient.getInstance().StringGet(Sdk.getInstance().getUpdateUrl(mVersionUrl));
        if(ret.equals("")){
            versionFailDialog();
            return;
        }
        String[] list=ret.split(",");
        // A body with a single field has no maximum, so it cannot be checked and is handled like a
        // failed fetch.
        if(list.length<=1){
            versionFailDialog();
            return;
        }
        String[] installedParts=versionName.split("\\.");
        String[] minParts=list[0].split("\\.");
        String[] maxParts=list[1].split("\\.");
        // The download URL is optional; without a third field, the update dialog receives an empty
        // string.
        String apkurl="";
        if(list.length>2){
            apkurl=list[2];
        }
        // Versions with a different number of parts can't be compared position by position, so any
        // such mismatch is treated as needing an update.
        if(installedParts.length!=minParts.length){
            versionDialog(apkurl);
            return;
        }
        if(installedParts.length!=maxParts.length){
            versionDialog(apkurl);
            return;
        }
        // Lexicographic range check: aboveMin latches at the first part where installed exceeds
        // min, and belowMax at the first part where installed is below max. After a flag latches,
        // later parts no longer matter for that bound. Example: installed 1.2.3, min 1.2.0, max
        // 1.3.0. Part 0 ties both bounds; at part 1, 2<3 sets belowMax; at part 2, 3>0 sets
        // aboveMin, so the engine starts normally.
        boolean aboveMin=false;
        boolean belowMax=false;
        for(int i=0;i<installedParts.length;++i){
            int installed=Integer.parseInt(installedParts[i]);
            int min=Integer.parseInt(minParts[i]);
            int max=Integer.parseInt(maxParts[i]);
            if (!aboveMin) {
                // Installed is below the minimum at the first differing part, e.g. 1.1.9 against
                // min 1.2.0, so an update is required.
                if (installed < min) {
                    versionDialog(apkurl);
                    return;
                }
                if (installed > min) {
                    aboveMin = true;
                }
            }
            if (!belowMax) {
                if (installed > max) {
                    //大于了最大版本
                    checkServer = true;
                    // Overrides the URL chosen in startActivity; initEngine reads mGameUrl only
                    // after this message is handled.
                    mGameUrl = mCheckServerUrl;
                    mHandler.sendEmptyMessage(evt_initEngine);
                    return;
                }
                if (installed < max) {
                    belowMax = true;
                }
            }
        }
        // Reached when the version lies within the range, both ends included; installed 1.3.0 with
        // max 1.3.0 ties at every part and comes here.
        mHandler.sendEmptyMessage(evt_initEngine);
    }

    /**
     * Hides the status and navigation bars and keeps them hidden; the sticky immersive flag lets a
     * swipe show the bars only briefly.
     */
    private void hideUi(){
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION//防止显示出Navigation
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION//隐藏Navigation
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // Whenever the visibility differs from the full flag set in any bit, e.g. after the system
        // shows the bars, the same flags are applied again.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(i -> {
            if(getWindow().getDecorView().getSystemUiVisibility() != (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION//防止显示出Navigation
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION//隐藏Navigation
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        });
    }

    /**
     * Starts eleven independent probe threads and does not wait for them. Each one writes its own
     * key through Sdk.setData, so results arrive in no fixed order and may come after the engine
     * has started.
     */
    private void netCheck(){
        new Thread() {
            @Override
            public void run() {
                netCheckAliDns();
            }
        }.start();
        new Thread() {
            @Override
            public void run() {
                netCheckAssetsCdn();
            }
        }.start();
        new Thread() {
            @Override
            public void run() {
                netCheckDetailPage();
            }
        }.start();
        new Thread() {
            @Override
            public void run() {
                netCheckAlibaba();
            }
        }.start();
        new Thread() {
            @Override
            public void run() {
                netCheckTaobao();
            }
        }.start();
        new Thread() {
            @Override
            public void run() {
                netCheckSina();
            }
        }.start();
        new Thread() {
            @Override
            public void run() {
                netCheckQq();
            }
        }.start();
        new Thread() {
            @Override
            public void run() {
                netCheckYouku();
            }
        }.start();
        new Thread() {
            @Override
            public void run() {
                netCheckVia();
            }
        }.start();
        new Thread() {
            @Override
            public void run() {
                netCheckNeteaseDns();
            }
        }.start();
        new Thread() {
            @Override
            public void run() {
                netCheckImgCdn();
            }
        }.start();
    }

    /**
     * Probes a DNS detection endpoint whose host label is random each time, so a new name has to
     * be resolved on every run.
     */
    private void netCheckAliDns(){
        //alidns
        Random random = new Random();
        // The label follows the version-4 UUID layout: hex groups of 8, 4, 4, 4 and 12 digits
        // separated by dashes.
        StringBuilder result = new StringBuilder();
        result.append("https://");
        for (int i = 0; i < 8; i++) {
            // 生成随机的16进制字符
            result.append(Integer.toHexString(random.nextInt(16)).toLowerCase());
        }
        result.append("-");
        for (int i = 0; i < 4; i++) {
            result.append(Integer.toHexString(random.nextInt(16)).toLowerCase());
        }
        // The third group is the version group: a fixed "4" followed by three random digits.
        result.append("-4");
        for (int i = 0; i < 3; i++) {
            result.append(Integer.toHexString(random.nextInt(16)).toLowerCase());
        }
        result.append("-");
        // 第四段首位取8~b
        result.append(Integer.toHexString(8 | random.nextInt(16) & 3).toLowerCase());
        for (int i = 0; i < 3; i++) {
            result.append(Integer.toHexString(random.nextInt(16)).toLowerCase());
        }
        result.append("-");
        for (int i = 0; i < 12; i++) {
            result.append(Integer.toHexString(random.nextInt(16)).toLowerCase());
        }
        // The millisecond timestamp makes each request URL unique, so a cached copy is not served.
        result.append(".dns-detect.alicdn.com/api/detect/DescribeDNSLookup?_=");
        result.append(System.currentTimeMillis());
        String ret= HttpClient.getInstance().StringGet(result.toString());
        // On success, stores the response body and the probed URL joined by a space; otherwise
        // stores "fail".
        if(ret!=null&&!ret.equals("")){
            UtilLog.e("laya","alidns "+ret+" "+result.toString());
            Sdk.getInstance().setData("alidns",ret+" "+result.toString());
        }else{
            UtilLog.e("laya","alidns fail");
            Sdk.getInstance().setData("alidns","fail");
        }
    }

    /**
     * Reports only whether a non-empty body came back, as "ok" or "fail"; the content itself is
     * not inspected.
     */
    private void netCheckAssetsCdn(){
        //assetscdninfo
        String ret= HttpClient.getInstance().StringGet("https://g.alicdn.com/tb/tracker/3.0.4/index.js?_="+System.currentTimeMillis());
        if(ret!=null&&!ret.equals("")){
            UtilLog.e("laya","assetscdninfo ok");
            Sdk.getInstance().setData("assetscdninfo","ok");
        }else{
            UtilLog.e("laya","assetscdninfo fail");
            Sdk.getInstance().setData("assetscdninfo","fail");
        }
    }

    /**
     * Same ok/fail reporting as netCheckAssetsCdn, under the key detailpageinfo.
     */
    private void netCheckDetailPage(){
        //detailpageinfo
        String ret= HttpClient.getInstance().StringGet("https://item.taobao.com/auction/noitem.htm?_="+System.currentTimeMillis());
        if(ret!=null&&!ret.equals("")){
            UtilLog.e("laya","detailpageinfo ok");
            Sdk.getInstance().setData("detailpageinfo","ok");
        }else{
            UtilLog.e("laya","detailpageinfo fail");
            Sdk.getInstance().setData("detailpageinfo","fail");
        }
    }

    /**
     * Same ok/fail reporting, under the key alibabainfo, with a timestamp query so the URL differs
     * each time.
     */
    private void netCheckAlibaba(){
        //alibabainfo
        String ret= HttpClient.getInstance().StringGet("https://www.alibaba.com?_="+System.currentTimeMillis());
        if(ret!=null&&!ret.equals("")){
            UtilLog.e("laya","alibabainfo ok");
            Sdk.getInstance().setData("alibabainfo","ok");
        }else{
            UtilLog.e("laya","alibabainfo fail");
            Sdk.getInstance().setData("alibabainfo","fail");
        }
    }

    /**
     * Same ok/fail reporting, under the key taobaoinfo.
     */
    private void netCheckTaobao(){
        //taobaoinfo
        String ret= HttpClient.getInstance().StringGet("https://www.taobao.com?_="+System.currentTimeMillis());
        if(ret!=null&&!ret.equals("")){
            UtilLog.e("laya","taobaoinfo ok");
            Sdk.getInstance().setData("taobaoinfo","ok");
        }else{
            UtilLog.e("laya","taobaoinfo fail");
            Sdk.getInstance().setData("taobaoinfo","fail");
        }
    }

    /**
     * Same ok/fail reporting, under the key sinainfo.
     */
    private void netCheckSina(){
        //sinainfo
        String ret= HttpClient.getInstance().StringGet("https://www.sina.cn?_="+System.currentTimeMillis());
        if(ret!=null&&!ret.equals("")){
            UtilLog.e("laya","sinainfo ok");
            Sdk.getInstance().setData("sinainfo","ok");
        }else{
            UtilLog.e("laya","sinainfo fail");
            Sdk.getInstance().setData("sinainfo","fail");
        }
    }

    /**
     * Same ok/fail reporting, under the key qqinfo.
     */
    private void netCheckQq(){
        //qqinfo
        String ret= HttpClient.getInstance().StringGet("https://mail.qq.com?_="+System.currentTimeMillis());
        if(ret!=null&&!ret.equals("")){
            UtilLog.e("laya","qqinfo ok");
            Sdk.getInstance().setData("qqinfo","ok");
        }else{
            UtilLog.e("laya","qqinfo fail");
            Sdk.getInstance().setData("qqinfo","fail");
        }
    }

    /**
     * Same ok/fail reporting, under the key youkuinfo, against a static script file.
     */
    private void netCheckYouku(){
        //youkuinfo
        String ret= HttpClient.getInstance().StringGet("https://static.youku.com/paymentcenter/activity/alipay/js/libs/flexible.js?_="+System.currentTimeMillis());
        if(ret!=null&&!ret.equals("")){
            UtilLog.e("laya","youkuinfo ok");
            Sdk.getInstance().setData("youkuinfo","ok");
        }else{
            UtilLog.e("laya","youkuinfo fail");
            Sdk.getInstance().setData("youkuinfo","fail");
        }
    }

    /**
     * Any non-null response counts as success whatever its status code; a null response is the
     * only case reported as "fail".
     */
    private void netCheckVia(){
        //via
        Response response= HttpClient.getInstance().ResponseGet("https://g.alicdn.com/detect/ec8abeca2202927815d5e8ea520b9abb.html");
        if(response!=null){
            StringBuilder ret=new StringBuilder();
            Headers headers=response.headers();
            for(int i=0;i<headers.size();i++){
                ret.append(headers.name(i));
                ret.append(":");
                ret.append(headers.value(i));
                ret.append(";");
            }
            UtilLog.e("laya","via "+headers.toString());
            // The stored value is the response's whole header block as rendered by
            // Headers.toString.
            Sdk.getInstance().setData("via",headers.toString());
        }else{
            UtilLog.e("laya","via fail");
            Sdk.getInstance().setData("via","fail");
        }
    }

    /**
     * Two-step probe whose failure codes show which step stopped it: "fail" when the first page is
     * empty, "fail2" when it has no iframe src, and "fail3" when the iframe page is empty.
     */
    private void netCheckNeteaseDns(){
        //checkDns
        String ret0=HttpClient.getInstance().StringGet("https://nstool.netease.com/");
        if(ret0==null||ret0.equals("")){
            UtilLog.e("laya","neteasedns fail");
            Sdk.getInstance().setData("neteasedns","fail");
            return;
        }

        UtilLog.e("laya","checkDns "+ret0);

        String iframeUrl="";
        // Captures a quoted src value; since [^"']+ needs at least one character, every match is
        // non-empty and the loop stops at the first one.
        Pattern pattern = Pattern.compile("iframe src=[\"']([^\"']+)[\"']");
        Matcher matcher = pattern.matcher(ret0);

        while(matcher.find()) {
            iframeUrl = matcher.group(1);
            if(iframeUrl!=null&&!iframeUrl.equals("")){
                UtilLog.d("laya","checkDns url "+iframeUrl);
                break;
            }
        }
        if(iframeUrl.equals("")) {
            UtilLog.e("laya", "neteasedns fail2");
            Sdk.getInstance().setData("neteasedns", "fail2");
            return;
        }

        // The captured src is fetched as is, so this only works when the page gives an absolute
        // URL.
        String ret1=HttpClient.getInstance().StringGet(iframeUrl);
        if(ret1!=null&&!ret1.equals("")){
            UtilLog.e("laya","neteasedns "+ret1);
            Sdk.getInstance().setData("neteasedns",ret1);
        }else{
            UtilLog.e("laya","neteasedns fail3");
            Sdk.getInstance().setData("neteasedns","fail3");
        }
    }

    /**
     * okCount counts how many of the three image requests returned HTTP 200, so the stored value
     * is 0..3.
     */
    private void netCheckImgCdn(){
        //imgcdn
        int okCount=0;
        // A request counts only with status 200; a null response, e.g. no connection, counts as a
        // miss.
        Response response= HttpClient.getInstance().ResponseGet("https://img.alicdn.com/tps/i1/T1FeW3XXNfXXXXXXXX-36-36.gif?_="+System.currentTimeMillis());
        if(response!=null&&response.code()==200){
            ++okCount;
        }
        response= HttpClient.getInstance().ResponseGet("https://gw.alicdn.com/tps/i3/TB1yeWeIFXXXXX5XFXXuAZJYXXX-210-210.png_80x80.jpg?_="+System.currentTimeMillis());
        if(response!=null&&response.code()==200){
            ++okCount;
        }
        response= HttpClient.getInstance().ResponseGet("https://img.alicdn.com/tps/i2/TB1hRb1IXXXXXX3XVXXXQaP.pXX-87-87.jpeg?_="+System.currentTimeMillis());
        if(response!=null&&response.code()==200){
            ++okCount;
        }
        UtilLog.e("laya","imgcdn "+okCount);
        // The count is stored as a decimal string, e.g. two successes give "2".
        Sdk.getInstance().setData("imgcdn",""+okCount);
    }

    /**
     * Runs only from the notch callback in onCreate. GameCore.init runs before initSdk because
     * initSdk is given GameCore's data. The channel id then selects which meta-data keys hold the
     * URLs.
     */
    private void startActivity(){
        GameCore.getInstance().track("startActivity");
        GameCore.getInstance().init(this);
        Sdk.getInstance().initSdk(this,this,GameCore.getInstance().getData());


        String channelId=Sdk.getInstance().getChannel();
        // Channels not listed keep index 0 and read "game0.*" keys; e.g. channel "83" maps to 11
        // and reads "game11.url" and "game11.checkServerUrl".
        int cIdx=0;
        switch (channelId){
            case "14":
                cIdx=5;
                break;
            case "98":
                cIdx=4;
                break;
            case "32":
                cIdx=6;
                break;
            case "59":
                cIdx=8;
                break;
            case "57":
                cIdx=7;
                break;
            case "58":
                cIdx=9;
                break;
            case "62":
                cIdx=10;
                break;
            case "10":
            case "83":
            case "97":
                cIdx=11;
                break;
            case "55":
            case "46":
            case "33":
            case "63":
                cIdx=12;
                break;
        }
        String defaultUrl="";
        String defaultCheckServerUrl="";
        String url="";
        String checkServerUrl="";
        // The plain "game.url" and "game.checkServerUrl" entries are the fallback when the channel
        // has no URL of its own.
        try {
            ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            defaultCheckServerUrl = appInfo.metaData.getString("game.checkServerUrl");
            defaultUrl=appInfo.metaData.getString("game.url");
        }catch (PackageManager.NameNotFoundException e) {
            UtilLog.e("laya","initEngine error1 "+e.getMessage());
            e.printStackTrace();
            Sentry.captureException(e);
        }
        try {
            ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            checkServerUrl = appInfo.metaData.getString("game"+cIdx+".checkServerUrl");
            url=appInfo.metaData.getString("game"+cIdx+".url");
        }catch (PackageManager.NameNotFoundException e) {
            UtilLog.e("laya","initEngine error1 "+e.getMessage());
            e.printStackTrace();
            Sentry.captureException(e);
        }

        // The channel's pair is used only when its url is non-empty; it is then taken whole, so
        // its check-server URL is used even if that entry is empty.
        if(url!=null&&url.length()>0){
            if(checkServer){
                mGameUrl=checkServerUrl;
            }else{
                mGameUrl=url;
            }
            // The version check always queries the normal URL, never the check-server one.
            mVersionUrl=url;
            mCheckServerUrl=checkServerUrl;
        }else {
            if (checkServer) {
                mGameUrl = defaultCheckServerUrl;
            } else {
                mGameUrl = defaultUrl;
            }
            mVersionUrl=defaultUrl;
            mCheckServerUrl=defaultCheckServerUrl;
        }

        GameCore.getInstance().track("checkApkUpdate");
        // The version check does blocking network I/O, so it runs off the main thread; its outcome
        // comes back through mHandler or a dialog.
        new Thread() {
            @Override
            public void run() {
                checkApkUpdate();
            }
        }.start();
    }

    /**
     * Called from the worker thread, so the dialog is posted to the UI thread. The engine is never
     * started on this path; if updateApk returns true, the dialog reopens so the game can't go on
     * until the update succeeds.
     */
    private void versionDialog(String url){
        runOnUiThread(() -> {
            CustomAlertDialog.showAlertDialog(this,
                this.getString(R.string.alert_dialog_version),
                this.getString(R.string.dialog_btn_confirm_text_version),
                (dialog, which) -> {
                    if(Sdk.getInstance().updateApk(url)) {
                        versionDialog(url);
                    }
                });
        });
    }

    /**
     * Shown when the range could not be fetched or read; confirming runs the whole check again on
     * a fresh thread, so any number of retries is possible.
     */
    private void versionFailDialog(){
        runOnUiThread(() -> {
            CustomAlertDialog.showAlertDialog(this,
                    this.getString(R.string.alert_dialog_info),
                    this.getString(R.string.dialog_btn_confirm_text),
                    (dialog, which) -> {
                        GameCore.getInstance().track("checkApkUpdate");
                        new Thread() {
                            @Override
                            public void run() {
                                checkApkUpdate();
                            }
                        }.start();
                    });
        });
    }

    /**
     * Runs on the main thread through mHandler. It reads the engine's settings from meta-data,
     * where missing keys give null for getString and 0 for getInt, then starts the engine with the
     * chosen URL and notch height.
     */
    public void initEngine(){
        GameCore.getInstance().track("initGameEngine");
        hideUi();
        String sdkFlag="";
        int flag=0;
        int clientType=0;
        try {
            ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            sdkFlag = appInfo.metaData.getString("game.sdkFlag");
            flag=appInfo.metaData.getInt("game.packageflag");
            clientType=appInfo.metaData.getInt("game.clientType");
        }catch (PackageManager.NameNotFoundException e) {
            UtilLog.e("laya","initEngine error1 "+e.getMessage());
            e.printStackTrace();
            Sentry.captureException(e);
        }
        // The engine receives the flags in this order: package flag first, client type second.
        int [] flags=new int[]{flag,clientType};
        GameCore.getInstance().startEngine(mGameUrl,sdkFlag,notchHeight,flags);
        // Set only after startEngine returns, so lifecycle hooks that fire earlier pass false to
        // GameCore and Sdk.
        isLoad=true;
        Sdk.getInstance().engineLoaded();
    }

    // 在主线程初始化引擎
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == evt_initEngine) {
                initEngine();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Sdk.getInstance().onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The SDK sees the new configuration before the platform's own handling runs.
        Sdk.getInstance().onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Message code that mHandler maps to initEngine; it has meaning only for this handler.
     */
    static final int evt_initEngine = 1001;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before any content is added to the window, so this
        // comes first in onCreate.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        try {
            ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            fullScreen = appInfo.metaData.getInt("full.screen");
            appInfo.metaData.getString("game.engine");
            PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(),0);
            // Read here because checkApkUpdate splits it later; if the lookup throws, the field
            // stays null.
            versionName = packageInfo.versionName;
        }catch (PackageManager.NameNotFoundException e) {
            UtilLog.e("laya","onCreate error1 "+e.getMessage());
            e.printStackTrace();
            Sentry.captureException(e);
        }
        GameCore.setEngine(this, Sdk.getInstance().getChannel());

        // Probes start before the UI is built and keep running in the background on their own
        // threads.
        netCheck();
        GameCore.getInstance().firstTrack("device_active");

        GameCore.getInstance().initUI(this);
        if (fullScreen > 0) {
            //刘海全屏显示
            NotchScreenManager.getInstance().setDisplayInNotch(this);
        } else {
            NotchScreenManager.getInstance().setNotDisplayInNotch(this);
        }
        SplashDialog.showSplashDialog(this,fullScreen,false);

        // Game setup waits on this callback: it keeps the tallest notch rectangle and then calls
        // startActivity, the only place that starts the URL and version logic.
        NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                UtilLog.d("laya", "Is this screen notch? " + notchScreenInfo.hasNotch);
                if (notchScreenInfo.hasNotch) {
                    for (Rect rect : notchScreenInfo.notchRects) {
                        int height=rect.height();
                        if(height>notchHeight){
                            notchHeight=height;
                        }
                        UtilLog.d("laya", "notch screen Rect =  " + rect.toShortString());
                    }
                }
                startActivity();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Each lifecycle forward passes isLoad so GameCore and Sdk can skip engine work when the
        // engine never started.
        GameCore.getInstance().onDestroy(isLoad);
        Sdk.getInstance().onActivityDestroy(isLoad);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here and handed to the SDK, so the platform's default
        // back handling never runs for it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            Sdk.getInstance().onKeyBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Sdk.getInstance().onNewIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        GameCore.getInstance().onPause(isLoad);
        Sdk.getInstance().onPause(isLoad);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarded only to the SDK, with no call to the superclass.
        Sdk.getInstance().onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    @Override
    protected void onRestart() {
        Sdk.getInstance().onRestart();
        super.onRestart();
    }

    @Override
    protected void onResume() {
        GameCore.getInstance().onResume(isLoad);
        Sdk.getInstance().onResume(isLoad);
        super.onResume();
    }

    /**
     * Maps each SDK action to a callback or script in the game's JavaScript; actions not listed
     * are logged and otherwise ignored.
     */
    @Override
    public void onSdkEvent(String action,Boolean ok,String message) {
        UtilLog.d("laya","onSdkEvent: "+action);
        JSONObject jsonObject;
        switch (action){
            case "login":
                UtilLog.d("laya","onSdkEventlogin: "+ok);
                if(ok) {
                    GameCore.getInstance().callBackToJS("eldetia.game.Market.Market", "LP_Login", message);
                }
                else{
                    jsonObject=new JSONObject();
                    try {
                        // A login failure with the message "closeauto" gives {"code":-100}; any
                        // other failure message gives {"code":-1}.
                        if(message.equals("closeauto")){
                            jsonObject.put("code", -100);
                        }
                        else {
                            jsonObject.put("code", -1);
                        }
                        GameCore.getInstance().callBackToJS("eldetia.game.Market.Market", "LP_Login", jsonObject.toString());
                    } catch (JSONException e) {
                        UtilLog.e("laya","onSdkEvent error1 "+e.getMessage());
                        e.printStackTrace();
                        Sentry.captureException(e);
                    }
                }
                break;
            case "logout":
                jsonObject=new JSONObject();
                try {
                    jsonObject.put("code", 0);
                    GameCore.getInstance().callBackToJS("eldetia.game.Market.Market", "LP_Logout", jsonObject.toString());
                } catch (JSONException e) {
                    UtilLog.e("laya","onSdkEvent error1 "+e.getMessage());
                    e.printStackTrace();
                    Sentry.captureException(e);
                }
                break;
            case "pay":
                if(ok) {
                    GameCore.getInstance().callBackToJS("eldetia.game.Market.Market", "LP_CZ", "success");
                }
                else{
                    GameCore.getInstance().callBackToJS("eldetia.game.Market.Market", "LP_CZ", "fail");
                }
                break;
            case "exit":
                // The page is told about the close before exitGame runs; the typeof guard skips
                // the call when app.sdk.sdkMessage does not exist.
                GameCore.getInstance().runJS("if(typeof(app)!='undefined'&&typeof(app.sdk)!='undefined'&&typeof(app.sdk.sdkMessage)!='undefined') app.sdk.sdkMessage('onAppClose')");
                GameCore.getInstance().exitGame();
                break;
            case "real_name":
                GameCore.getInstance().callBackToJS("eldetia.game.Market.Market", "LP_enterBBS", message);
                break;
            case "evt": {
                // 转义后放入JS单引号字符串
                String escaped = message == null ? "null" : message.replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r");
                GameCore.getInstance().runJS("if(typeof(app)!='undefined'&&typeof(app.sdk)!='undefined'&&typeof(app.sdk.sdkMessage)!='undefined') app.sdk.sdkMessage('" + escaped + "')");
            }break;
            case "sdk_load":
                if(ok){
                    // On failure, a dialog lets the user retry initSdk with the same arguments,
                    // which can report sdk_load again.
                    GameCore.getInstance().sdkLoad=true;
                }
                else{
                    CustomAlertDialog.showAlertDialog(this,
                        this.getString(R.string.sdk_load_error),
                        this.getString(R.string.dialog_btn_confirm_text),
                        (dialog, which) -> {
                            Sdk.getInstance().initSdk(this,this,GameCore.getInstance().getData());
                        });
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        Sdk.getInstance().onStart();
        super.onStart();
    }

    @Override
    protected void onStop() {
        GameCore.getInstance().onStop(isLoad);
        Sdk.getInstance().onStop();
        super.onStop();
    }

    /**
     * Part of SdkListener: runs the SDK-supplied script in the engine unchanged.
     */
    @Override
    public void runViewJS(String js) {
        GameCore.getInstance().runJS(js);
    }
}
