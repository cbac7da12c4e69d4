/*
 * Bridges the game SDK to the XNPlus statistics library in two stages. initData pre-initializes
 * the library config from SDK parameters and registers a protocol listener. When the user agrees
 * and an SSID exists, that listener finishes init and sets the U8SDK flag that makes a later
 * initSDK return at once; otherwise initSDK does the finishing step itself. Each successful init
 * stores the library's UUID on U8SDK. Login, payment, level-up, registration and custom events are
 * turned into HashMap parameters and sent through the NiuDataPlusAPI singleton.
 */
package com.u8.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.u8.sdk.permission.IProtocolListener;
import com.u8.sdk.permission.U8AutoPermission;
import com.quatatec.plus.statistic.observer.XNInitCallBack;
import com.quatatec.plus.statistic.plus.ProjectXNPlusAPI;
import com.quatatec.plus.statistic.plus.XNPlusConfigApi;
import com.quatatec.plus.statistic.plus.XNPlusUploadMode;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class NiuDataAndNiuDataPlusSDK {

    /**
     * Shared instance, created lazily by getInstance and read by the analytics adapter for every
     * forwarded call.
     */
    private static volatile NiuDataAndNiuDataPlusSDK instance = null;

    /**
     * Creates the instance on first call inside a lock on the class and returns the stored one
     * afterwards.
     */
    public static NiuDataAndNiuDataPlusSDK getInstance() {
        if (instance == null) {
            synchronized (NiuDataAndNiuDataPlusSDK.class) {
                instance = new NiuDataAndNiuDataPlusSDK();
            }
        }

        return instance;
    }

    /**
     * Installs an activity callback that sends one grant event per requested permission, with
     * permission_result "1" if granted and "0" otherwise. permissions is read at the same index as
     * grantResults, so both arrays must have the same length.
     */
    public void onGrand() {
        //权限申请之后的回调
        U8SDK.getInstance().setActivityCallback(new ActivityCallbackAdapter() {
            @Override
            public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                super.onRequestPermissionResult(requestCode, permissions, grantResults);
                Log.d("U8SDK", "NiuDataApplication IMEI");
                if (grantResults != null) {
                    for (int i = 0; i < grantResults.length; i++) {
                        boolean isGrant = false;
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            isGrant = true;
                        }
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("permission", permissions[i]);
                        if (isGrant) {
                            Log.d("U8SDK ", "授权了");
                            params.put("permission_result", "1");
                        } else {
                            params.put("permission_result", "0");
                        }
                        Log.e("U8SDK", params.toString());
                        NiuDataPlusAPI.getInstance().onGrand(params);
                    }
                }
            }
        });
    }


    public void initSDK(){
        Log.d("SONGTAG", "initSDK : " +   U8SDK.getInstance().isInitNiuData());
        // The protocol listener in initData sets this flag after running the same init, so in that
        // case nothing is repeated here.
        if ( U8SDK.getInstance().isInitNiuData()) {
            return;
        }
        XNPlusConfigApi.getInstance().setSSID(U8SDK.getInstance().getSSID());
        XNPlusConfigApi.getInstance().init(U8SDK.getInstance().getApplication());

        // On success the library's UUID is stored on U8SDK; failure and device-ID callbacks are
        // ignored.
        XNPlusConfigApi.getInstance().setXNInitCallBack(new XNInitCallBack() {
            @Override
            public void onSuccess() {
                U8SDK.getInstance().setNiuDataUUid(ProjectXNPlusAPI.getInstance().getUuid());
            }

            @Override
            public void onFailed(String message) {
            }

            @Override
            public void onSmDeviceIdSuccess(String smDeviceId) {

            }

            @Override
            public void onSmDeviceIdError(int errorCode) {

            }

        });
    }



    /**
     * 预初始化统计 SDK，用户同意协议后再完成初始化
     * @param context
     * @param sdkParams
     */
    public void initData(Context context, SDKParams sdkParams) {
        Log.d("U8SDK", "NiuDataAndNiuDataPlusSDK preInit........  ");
        String xg_channel_id = U8SDK.getInstance( ).getSubChannelName( );
        Log.d("U8SDK",
                "NiuDataAndNiuDataPlusSDK xg_channel_id........  " + xg_channel_id);
        // Example: XG_APPID "100" and sub-channel "5" give the market name "g100-c5". XG_APPID
        // comes from U8SDK's own params, not from the sdkParams argument.
        String channelName = "g" + U8SDK.getInstance().getSDKParams().getString("XG_APPID") + "-c" + xg_channel_id;
        // An empty sub-channel, or "normal" or "0" in any letter case, means no market name is
        // sent.
        if (TextUtils.isEmpty(xg_channel_id) || "normal".equalsIgnoreCase(xg_channel_id) || "0".equalsIgnoreCase(xg_channel_id)) {
            channelName = "";
        }
        // Debug upload mode is chosen only when NiuDataPlus_MODE_DEBUG is exactly "1"; a missing
        // or other value selects release. context must be an Application, or the cast in preInit
        // throws ClassCastException.
        XNPlusConfigApi.getInstance().setUploadUrlMode("1".equals(sdkParams.getString("NiuDataPlus_MODE_DEBUG") )? XNPlusUploadMode.MODE_DEBUG : XNPlusUploadMode.MODE_RELEASE)
                .setAppId(sdkParams.getString("NiuDataPlus_PRODUCT_ID"))
                .setMarketName(channelName)
                .setProductName(sdkParams.getString("NiuDataPlus_productName"))
                //设置当前包渠道
                .setChannelName(U8SDK.getInstance().getMasterName())
                //设置UA信息
                .setUa(System.getProperty("http.agent"))
                .preInit((Application) context);
        //添加监听
        U8AutoPermission.getInstance().setmIProtocolListener( new IProtocolListener() {
            @Override
            public void onAgreed(Activity activity) {
                // Without an SSID the flag stays false and init is skipped, so a later initSDK
                // call will still attempt it.
                if ( TextUtils.isEmpty(U8SDK.getInstance().getSSID()) ) {
                    U8SDK.getInstance().setInitNiuData(false);
                    return;
                }
                // The flag is set before init so that initSDK, if called afterwards, returns
                // without initializing twice.
                U8SDK.getInstance().setInitNiuData(true);
                XNPlusConfigApi.getInstance().setSSID(U8SDK.getInstance().getSSID());
                XNPlusConfigApi.getInstance().init(U8SDK.getInstance().getApplication());

                XNPlusConfigApi.getInstance().setXNInitCallBack(new XNInitCallBack() {
                    @Override
                    public void onSuccess() {
                        U8SDK.getInstance().setNiuDataUUid(ProjectXNPlusAPI.getInstance().getUuid());
                    }

                    @Override
                    public void onFailed(String message) {
                    }

                    @Override
                    public void onSmDeviceIdSuccess(String smDeviceId) {

                    }

                    @Override
                    public void onSmDeviceIdError(int errorCode) {

                    }

                });
            }

            // Declining leaves the library pre-initialized only; nothing else is done.
            @Override
            public void onDissagreed(Activity activity) {

            }
        } );
    }


    /**
     * Returns the application meta-data value for key as a string, or null when the key is absent
     * or the lookup throws.
     */
    public static String getMetaData(Context ctx, String key) {
        try {
            ApplicationInfo appInfo = ctx.getPackageManager()
                    .getApplicationInfo(ctx.getPackageName(),
                            PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null && appInfo.metaData.containsKey(key)) {
                Log.e("XSDK", "The meta-data key:" + key + " value:" + appInfo.metaData.get(key));
                // Concatenating with "" turns any stored type into text, for example an integer
                // 123 into "123".
                return appInfo.metaData.get(key) + "";
            } else {
                Log.e("XSDK", "The meta-data key is not exists." + key);
            }
        } catch (Exception e) {
            Log.e("XSDK", "e." + e.getMessage());
        }
        return null;
    }
    /**
     * @param uid 用户ID
     */
    public void login(String uid) {
        Log.d("U8SDK", "NiuDataAPI login 登录成功");
        // The user ID is set on the config before the login event, which itself is sent with an
        // empty parameter map.
        XNPlusConfigApi.getInstance().setUserId(uid);

        HashMap<String, Object> mapParameter = new HashMap<String, Object>();
        NiuDataPlusAPI.getInstance().onLogin(mapParameter);
    }

    /**
     * Sends a pay-success event whose order ID and virtual amount are stored as strings, for
     * example virtualAmount 60 as "60".
     */
    public void pay(String orderID, double currencyAmount, int virtualAmount) {
        Log.d("U8SDK", "NiuDataAPI pay_success 支付成功");
        HashMap<String, Object> mapParameter = new HashMap<String, Object>();
        mapParameter.put("orderID", "" + orderID);
        mapParameter.put("num", "" + virtualAmount);
        // The double amount is narrowed to float, so values beyond float precision are rounded.
        NiuDataPlusAPI.getInstance().onPaySuccess((float) currencyAmount, mapParameter);
    }

    /**
     * Logout reports nothing to the statistics library.
     */
    public void logout(){

    }

    public void levelup(int newLevel) {

        HashMap<String, Object> mapParameter = new HashMap<String, Object>();
        mapParameter.put("level", newLevel);
        NiuDataPlusAPI.getInstance().onCustom("level_up", mapParameter);
    }

    /**
     * Keys service_id and login_channel become a login_success event carrying the JSON fields. Any
     * other key becomes a custom event named after the key, with only event_name = value, and
     * object is ignored.
     */
    public void trackEvent(String key,String value,JSONObject object){

        if ("service_id".equals(key)){
            trackLoginEvent("service_id",value,object);
        }else if ("login_channel".equals(key)){
            trackLoginEvent("login_channel",value,object);
        }else {
            HashMap<String, Object> mapParameter = new HashMap<String, Object>();
            mapParameter.put("event_name", value);

            NiuDataPlusAPI.getInstance().onCustom(key, mapParameter);
        }
    }

    /**
     * Example: ("service_id", "s1", {"role":"a"}) sends login_success with {service_id=s1,
     * role=a}.
     */
    public void trackLoginEvent(String key,String value,JSONObject object){
        try {
            HashMap<String, Object> mapParameter = new HashMap<String, Object>();
            mapParameter.put(key, value);

            if (object != null) {
                // JSON fields are copied after key, so a field with the same name as key replaces
                // its value.
                Iterator<String> iter = object.keys();
                while (iter.hasNext()) {
                    String field = iter.next();
                    mapParameter.put(field, object.get(field));
                }
            }

            NiuDataPlusAPI.getInstance().onCustom("login_success", mapParameter);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Event-keyed extra data is accepted but nothing is reported.
     */
    public void submitExtraData(String eventKey, String eventValue, JSONObject data) {

    }
    /**
     * Types other than 1 are ignored. A null data object still sends a registration event with no
     * parameters.
     */
    public void submitExtraData(int type, JSONObject data) {
        if (type == 1) {//类型为 1 时上报注册事件
            HashMap<String, Object> mapParameter = new HashMap<String, Object>();
            try {
                if (data != null) {
                    Iterator<String> iter = data.keys();
                    while (iter.hasNext()) {
                        String field = iter.next();
                        // Values are copied as JSONObject returns them, so nested objects and
                        // arrays stay JSON types in the map.
                        mapParameter.put(field, data.get(field));
                    }
                }


                // If copying throws a JSONException, control jumps to the catch and no register
                // event is sent.
                NiuDataPlusAPI.getInstance().onRegister(mapParameter);
            } catch (JSONException e) {
                Log.e("TAGAAA", "JSONException  : " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
    }
}
