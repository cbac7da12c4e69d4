/*
 * Forms the shared base for game engine hosts: subclasses supply lifecycle handling, script
 * execution and engine start, while this class keeps the Activity and a string map of device data
 * and implements common helpers. Two retry helpers share one retry counter and, once past five
 * retries, show a dialog, with alertFlag blocking re-entry until it is confirmed. Login waits for
 * sdkLoad by polling on a Timer. The dcc version check uses dccCheckFlag and a second timer so
 * only one check is in flight, and a failed result schedules a retry every minute.
 */
package engine;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebSettings;

import com.jallabex.pjj.R;
import com.jallabex.sdk.Sdk;

import game.CustomAlertDialog;
import game.UtilLog;

import io.sentry.Sentry;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CoreInterface {

    protected Activity mAct;
    /**
     * Never assigned in this class. It must be set before dataInfo or getFreeMem run, because both
     * write into it.
     */
    protected HashMap<String, String> mData;
    /**
     * Polled by gameLogin's timer. Nothing here sets it true, so login waits until other code
     * does.
     */
    public boolean sdkLoad=false;

    public abstract void init(Activity act);
    public abstract void initUI(Activity act);

    public abstract void onPause(boolean isLoaded);
    public abstract void onResume(boolean isLoaded);
    public abstract void onDestroy(boolean isLoaded);
    public abstract void onStop(boolean isLoaded);

    public abstract void implPostMessage(int code);
    public abstract void implIntoGame();
    public abstract void runJS(String script);
    public abstract void callBackToJS(String objName, String funcName, String result);
    public abstract void startEngine(String gameUrl,String sdkFlag,int notchHeight,int[] flags);
    public abstract void restartApp();
    /**
     * The process is ended with System.exit even when there is no Activity to finish.
     */
    public void exitGame() {
        if (mAct != null) {
            mAct.finish();
        }
        System.exit(0);
    }
    public abstract void closeExternalLink();
    public abstract void setExternalLinkEx(String url);
    public abstract void setDebug(boolean isDebug);
    protected abstract void webErrorCallback(String reason);

    /**
     * Shared by reloadInnerGame and dccReloadPage, and nothing here resets it. Once five retries
     * have been used, every later call goes to the dialog.
     */
    private int retryCount=0;
    private Timer timer = null;
    protected String versionTag="";

    public HashMap<String, String> getData() {
        return this.mData;
    }



    protected abstract  void dccErrorCallback();

    /**
     * True while a retry dialog is showing. Calls made meanwhile return without counting.
     */
    private boolean alertFlag;

    /**
     * Calls one to five run the innerGame script directly. The sixth shows a dialog, and
     * confirming it clears alertFlag and runs the script once more.
     */
    public void reloadInnerGame(){
        if(alertFlag) return;

        retryCount++;
        if(retryCount<=5){
            runJS("window[\"innerGame\"]()");
            return;
        }
        alertFlag = true;
        CustomAlertDialog.showAlertDialog(mAct, mAct.getString(R.string.alert_dialog_info), mAct.getString(R.string.dialog_btn_confirm_text), (di,i)->{
            alertFlag = false;
            runJS("window[\"innerGame\"]()");
        });
    }


    /**
     * Follows the same pattern as reloadInnerGame, but early retries go to dccErrorCallback and
     * confirming the dialog calls webErrorCallback with an empty reason. Null texts fall back to
     * string resources.
     */
    public void dccReloadPage(String titleInfo, String showInfo){
        if(alertFlag) return;

        retryCount++;
        if(retryCount<=5){
            dccErrorCallback();
            return;
        }
        alertFlag = true;
        if(titleInfo==null) titleInfo =mAct.getString(R.string.alert_dialog_info);
        if(showInfo==null) showInfo =mAct.getString(R.string.dialog_btn_confirm_text);

        CustomAlertDialog.showAlertDialog(mAct, titleInfo, showInfo, (di,i)->{
            alertFlag = false;
            webErrorCallback("");
        });
    }

    public void reloadPage(){
        webErrorCallback("我活过来了");
    }

    /**
     * group(0) keeps the whole match, so a user agent containing "Chrome/1.0" stores "Chrome/1.0".
     * If there is no match, the stored value is "10.no found " followed by the full user agent.
     */
    protected void dataInfo() {
        String defaultUserAgentString = WebSettings.getDefaultUserAgent(mAct);

        UtilLog.d("laya", "webview version " + defaultUserAgentString);
        Pattern mPattern = Pattern.compile("Chrome/([a-z0-9.]+)");

        Matcher latestPatternMatch = mPattern.matcher(defaultUserAgentString);

        String versionString = "10.no found " + defaultUserAgentString;

        if (latestPatternMatch.find()) {
            versionString = latestPatternMatch.group(0);
        }
        UtilLog.d("laya", "webview version " + versionString);
        getFreeMem();
        String simulator = CheckSimulator.simulatorName(mAct);
        //版本，模拟器
        mData.put("webview",versionString);
        mData.put("gameCore","webview");
        mData.put("isSimulator",simulator);
    }

    /**
     * availMem and totalMem are in bytes and are stored as decimal strings. If the service is
     * unavailable, nothing is added.
     */
    public void getFreeMem() {
        ActivityManager am = (ActivityManager) mAct.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            UtilLog.d("laya", "can use memory: " + info.availMem + " total memory: " + info.totalMem);
            mData.put("memory",info.availMem+"");
            mData.put("totalmemory",info.totalMem+"");

        }
    }

    /**
     * The page's error report: logged, and sent to Sentry as an exception carrying the message, so
     * the beforeSend filter drops a back-to-back repeat.
     */
    public void jsError(String msg){
        UtilLog.e("laya", "jsError " + msg);
        Sentry.captureException(new Exception(msg));
    }

    public void gameLogin(boolean auto) {
        UtilLog.d("laya", "==============gameLogin11111 ");
        // Cancels any earlier polling, so only the latest request's auto flag is used.
        if (timer != null) {
            timer.cancel();
        }
        UtilLog.d("laya", "==============gameLogin22222 ");

        if(sdkLoad){
            UtilLog.d("laya", "==============gameLogin333333");
            Sdk.getInstance().login(auto);
            return ;
        }else {
            UtilLog.d("laya", "==============gameLogin4444 ");
            // The task runs on the Timer's background thread every 100 ms, starting after 100 ms,
            // so login is then called off the caller's thread.
            TimerTask mTask = new TimerTask() {
                @Override
                public void run() {
                    if (sdkLoad) {
                        timer.cancel();
                        UtilLog.d("laya", "==============gameLogin555555 ");
                        timer = null;
                        Sdk.getInstance().login(auto);
                    }
                }
            };
            timer = new Timer();
            timer.schedule(mTask, 100, 100);
        }
    }

    public void goToGooglePlay() {
        String packageName = mAct.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="+packageName));
        // Restricts the intent to the Play Store app. If that app is absent, startActivity throws
        // ActivityNotFoundException.
        intent.setPackage("com.android.vending");
        mAct.startActivity(intent);
    }

    public void setClip(String value) {
        ClipboardManager myClipboard = (ClipboardManager) mAct.getSystemService(Context.CLIPBOARD_SERVICE);
        if (myClipboard == null) {
            return;
        }
        // The text is used as both the clip label and the clip content.
        ClipData myClip = ClipData.newPlainText(value, value);
        myClipboard.setPrimaryClip(myClip);
    }


    public void track(String eventName) {
        // With an Activity, the report is posted to the UI thread and the method returns at once.
        // Without one, it runs on the caller's thread. A JSONException is logged and sent to
        // Sentry rather than thrown.
        if(mAct!=null){
            mAct.runOnUiThread(() -> {
                try {
                    JSONObject params = new JSONObject();
                    params.put("key", "thinking_track");
                    params.put("evtKey",eventName);
                    UtilLog.d("laya", "thinking_track " + eventName);
                    Sdk.getInstance().directReport(params);
                } catch (JSONException e) {
                    UtilLog.e("laya", "gamecore report " + e.getMessage());
                    e.printStackTrace();
                    Sentry.captureException(e);
                }
            });
            return;
        }
        try {
            JSONObject params = new JSONObject();
            params.put("key", "thinking_track");
            params.put("evtKey",eventName);
            UtilLog.d("laya", "thinking_track " + eventName);
            Sdk.getInstance().directReport(params);
        } catch (JSONException e) {
            UtilLog.e("laya", "gamecore report " + e.getMessage());
            e.printStackTrace();
            Sentry.captureException(e);
        }

    }

    /**
     * Same as track but with the first-event key, and always on the caller's thread.
     */
    public void firstTrack(String eventName){
        try {
            JSONObject params = new JSONObject();
            params.put("key", "thinking_trackFirstEvent");
            params.put("evtKey",eventName);
            UtilLog.d("laya", "thinking_trackFirstEvent " + eventName);
            Sdk.getInstance().directReport(params);
        } catch (JSONException e) {
            UtilLog.e("laya", "gamecore report " + e.getMessage());
            e.printStackTrace();
            Sentry.captureException(e);
        }
    }

    /**
     * True while a version check is in flight. mTimer drives the retries after a failed result.
     */
    private boolean dccCheckFlag=false;
    private Timer mTimer;

    public void checkDccVersion() {
        if (dccCheckFlag) {
            return;
        }
        dccCheckFlag = true;
        CacheManager.getInstance().checkDccVersion();
    }

    /**
     * The retry timer is cancelled first, so each result stops the previous schedule. Results are
     * ignored when no check is in flight, for example after clearCheckDccTimer.
     */
    public void checkDccVersionResult(String data){
        if(mTimer !=null) {
            mTimer.cancel();
            mTimer =null;
        }
        if(!dccCheckFlag) return;
        if(data.equals("ok")){//不需要
            dccCheckFlag=false;
        }else if(data.equals("update")){//强制更新
            dccCheckFlag=false;
            GameCore.getInstance().dccReloadPage("发现新版本，请更新","更新");
        }else{//shibai
            mTimer =new Timer();
            TimerTask mTask = new TimerTask() {
                @Override
                public void run() {
                    CacheManager.getInstance().checkDccVersion();
                }
            };
            mTimer.schedule(mTask,60000,60000);
        }

    }

    /**
     * Stops retries and clears the flag, so late results are ignored and a new check can start.
     */
    public void clearCheckDccTimer() {
        if(mTimer !=null) {
            mTimer.cancel();
            mTimer =null;
        }
        dccCheckFlag=false;
    }

}
