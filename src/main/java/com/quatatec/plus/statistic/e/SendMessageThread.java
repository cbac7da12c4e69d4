/*
 * Runs event uploads on a background looper thread. Callers post a tagged message of a given type,
 * and one shared handler reads the matching stored event rows, builds a JSON payload and posts it
 * over HTTP. postMessage starts the thread first, because ensureHandler can only build the handler
 * once the started thread's looper exists. Each pass builds a "common" block of device and app
 * fields, some cached on the GlobalState singleton, plus an "events" array in which every stored
 * event gets callback-supplied parameters, IP and session data. A successful server reply deletes
 * the rows that were sent, while a failed one schedules delayed type 2 retries that post nothing
 * further. Type 3 messages send nothing and only relabel the url field of matching rows to "1" or
 * "2".
 */
package com.quatatec.plus.statistic.e;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quatatec.plus.statistic.core.AppInfo;
import com.quatatec.plus.statistic.core.ConfigInfo;
import com.quatatec.plus.statistic.core.ConfigManager;
import com.quatatec.plus.statistic.core.LocalIdStore;
import com.quatatec.plus.statistic.http.HttpClient2;
import com.quatatec.plus.statistic.bean.XNCommonParams;
import com.quatatec.plus.statistic.bean.XNResponse;
import com.quatatec.plus.statistic.c.GlobalState;
import com.quatatec.plus.statistic.c.SdkConfig;
import com.quatatec.plus.statistic.db.bean.XNDBEventBean;
import com.quatatec.plus.statistic.db.database.XNDBEventDatabase;
import com.quatatec.plus.statistic.timer.TimerManager;
import com.quatatec.plus.statistic.util.Encryptor;
import com.quatatec.plus.statistic.util.JsonUtils;
import com.quatatec.plus.statistic.util.Logger;
import com.quatatec.plus.statistic.util.Md5Util;
import com.quatatec.plus.statistic.util.TimeUtils;
import com.quatatec.plus.statistic.observer.AddParametersCallBack;
import com.quatatec.plus.statistic.registry.AddParametersRegistry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends HandlerThread so that upload work runs on its own thread, reached only through
 * postMessage.
 */
public final class SendMessageThread extends HandlerThread {
    /**
     * Static, so every instance of this class shares one handler, which stays bound to the looper
     * it was first created with. Volatile so the double-checked creation in ensureHandler hands a
     * finished object to other threads.
     */
    public static volatile Handler handler;

    /**
     * The name goes to HandlerThread as the thread name; the thread is not started here but
     * lazily, by postMessage.
     */
    public SendMessageThread(String name) {
        super(name);
    }

    /**
     * Sends a delay Msg to message thread
     *
     * @param msgTag Tag
     * @param msgType MsgType
     * @param delay Delay time
     */
    public final void postMessage(final String msgTag, final int msgType, final int delay) {
        // A null or empty tag is dropped before any thread work, since the handler uses the tag as
        // its lookup key and to collapse duplicate messages.
        if (TextUtils.isEmpty(msgTag)) {
            return;
        }

        // Starting must come first: HandlerThread.getLooper returns null for a thread that is not
        // alive, so ensureHandler would create nothing.
        startIfNotAlive();

        ensureHandler();

        // Still null if no looper could be obtained, for example when the thread had already
        // ended; the message is then dropped without a log.
        if (handler == null) {
            return;
        }

        // The type goes in what and the tag in obj, and the handler reads them back in that form.
        // Example: postMessage("2", 2, 3000) queues what=2, obj="2", delivered about three seconds
        // later.
        Message message = Message.obtain();
        message.what = msgType;
        message.obj = msgTag;
        // Zero or negative delays go straight onto the queue; positive delays are in milliseconds.
        if (delay <= 0) {
            handler.sendMessage(message);
        } else {
            handler.sendMessageDelayed(message, delay);
        }
    }

    /**
     * Synchronized on this instance so two concurrent posters cannot both see the thread as not
     * alive and both call start. A thread that has already ended is also not alive, and starting
     * it again throws; the exception is caught and only logged, so it never reaches the caller.
     */
    public final synchronized void startIfNotAlive() {
        try {
            if (!this.isAlive()) {
                this.start();
            }
        } catch (Exception e) {
            Logger.error("XNSendMessageThread启动异常:" + e.toString());
        }
    }

    public final void ensureHandler() {
        // The unlocked null check avoids taking the class lock on every post. getLooper blocks
        // until the started thread has prepared its looper, so the handler is never built on a
        // half-ready thread.
        if (handler == null && this.getLooper() != null) {
            // Locks on the class rather than the instance because the field is static; the second
            // null check stops two threads that both passed the first test from creating two
            // handlers.
            synchronized (SendMessageThread.class) {
                if (handler == null) {
                    // Messages are handled one at a time on this thread, so the database reads,
                    // JSON building and blocking HTTP call below never overlap for this handler.
                    handler = new Handler(this.getLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            // A message without obj is ignored; postMessage never sends one, since
                            // it rejects empty tags.
                            if (null != msg && null != msg.obj) {
                                if (null != handler) {
                                    // Drops any still-queued messages with the same what and obj,
                                    // so a burst of identical posts collapses into this one pass
                                    // instead of repeating the same upload.
                                    handler.removeMessages(msg.what, msg.obj);
                                }
                                int msgType = msg.what;
                                String msgTag = msg.obj.toString();
                                // Type 3 only rewrites stored rows; every other type goes to the
                                // upload branch below.
                                if (msgType == 3) {
                                    if (!TextUtils.isEmpty(msgTag)) {
                                        // queryLikeEvents gets the tag with a percent sign on each
                                        // side, so a tag of "abc" becomes "%abc%".
                                        String virtualUrlLike = "%" + msgTag + "%";
                                        List<XNDBEventBean> events = XNDBEventDatabase.getInstance().getXNEventsDao().queryLikeEvents(virtualUrlLike);
                                        // With no matching rows there is nothing to relabel, and
                                        // the pass ends without writing to the database.
                                        if (events == null || events.size() == 0) {
                                            Logger.info("准备更新数据，但从数据库读取的条数为0，不更新数据" + msgTag);
                                            return;
                                        }
                                        try {
                                            for (XNDBEventBean eventBean : events) {
                                                if (eventBean == null) {
                                                    return;
                                                }
                                                Logger.info("准备更新数据" + msgTag);
                                                // Each matched row's url is overwritten with a code
                                                // chosen by which marker the tag contains: "1" for
                                                // the realtime one, "2" for the batch one. A tag
                                                // containing neither leaves the rows as they were,
                                                // though they are still written back.
                                                if (msgTag.contains("realtime-probe.example/realtime")) {
                                                    eventBean.setUrl("1");
                                                } else if (msgTag.contains("batch-probe.example/batch")) {
                                                    eventBean.setUrl("2");
                                                }
                                            }
                                            // All rows are written back in one update after the
                                            // loop; these codes are what the type 4 pass later
                                            // asks queryAllEvents for.
                                            XNDBEventDatabase.getInstance().getXNEventsDao().update(events);
                                            return;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Logger.info("准备更新数据Exception" + e.getMessage());
                                        }
                                    }
                                } else {
                                    // From here on the tag is only a lookup key; the destination
                                    // always comes from LocalIdStore.getUrl, so every upload type
                                    // posts to the same address.
                                    String url = null;
                                    if (TextUtils.isEmpty(msgTag)) {
                                        Logger.error("准备查询数据，但查找虚拟地址virtualUrl为空！");
                                        return;
                                    } else {
                                        url = LocalIdStore.getUrl();
                                    }
                                    if (TextUtils.isEmpty(url)) {
                                        Logger.error("准备发送数据，但上报地址url为空！");
                                        return;
                                    }

                                    ConfigInfo sessionInfo = ConfigManager.getInstance().getConfigInfo();
                                    // Only an explicit not-connected state stops the pass; a null
                                    // config is treated as connected and the upload goes ahead.
                                    if (sessionInfo != null && !sessionInfo.connected) {
                                        Logger.error("准备发送数据，但没有网络连接");
                                        return;
                                    }
                                    List<XNDBEventBean> events = null;
                                    try {
                                        if (msgType == 4) {
                                            // Type 4 ignores its tag and reads the rows coded "1"
                                            // or "2" together, as relabelled by type 3.
                                            events = XNDBEventDatabase.getInstance().getXNEventsDao().queryAllEvents("1", "2");
                                            if (events == null || events.size() == 0) {
                                                Logger.info("15s查询数据数据，但从数据库读取的条数为0，不执行上报，15s定时器关闭," + url);
                                                // An empty combined read also cancels task 0 in
                                                // TimerManager; no other branch in this handler
                                                // touches the timer.
                                                TimerManager.getInstance().cancelTask(0);
                                                return;
                                            }
                                        } else {
                                            // Every type other than 3 and 4 reads rows by the tag
                                            // itself through queryEvents.
                                            events = XNDBEventDatabase.getInstance().getXNEventsDao().queryEvents(msgTag);
                                        }
                                    } catch (Exception e) {
                                        // A failed query leaves events null, which the check below
                                        // turns into an early return, so nothing is sent or
                                        // deleted.
                                        e.printStackTrace();
                                    }
                                    if (events == null || events.size() == 0) {
                                        Logger.info("准备发送数据，但从数据库读取的条数为0，不执行上报！" + url);
                                        return;
                                    }
                                    // Type 0 waits for a full batch: with 29 rows it returns and
                                    // leaves them stored for a later pass, and with 30 or more
                                    // they are sent. Other types send whatever they read, even a
                                    // single row.
                                    if (msgType == 0) {
                                        if (events.size() < 30) {
                                            Logger.info("准备发送数据，但只有" + events.size() + "条，不满足30条上报条件，不执行上报！" + url);
                                            return;
                                        }
                                    }
                                    // Used only in the log line; a type 2 retry keeps the empty
                                    // name.
                                    String msgName = "";
                                    if (msgType == 1) {
                                        msgName = "上报实时事件";
                                    } else if (msgType == 0) {
                                        msgName = "上报非实时事件";
                                    } else if (msgType == 4) {
                                        msgName = "上报实时和非实时事件";
                                    }
                                    Logger.info("准备发送数据，一共" + events.size() + "条，开始上报！上报的类型=" + msgName + "++++" + url);
                                    // Filled once per pass by the registered callbacks, then
                                    // merged into each event's extra_event_map, so the callbacks
                                    // run once per pass rather than once per event.
                                    HashMap<String, Object> additionEventParameterMap = new HashMap<>();
                                    // 由外部注册的回调加入通用参数
                                    AddParametersRegistry callbackRegistry = AddParametersRegistry.getInstance();
                                    List<AddParametersCallBack> callbacks = callbackRegistry.callBacks;
                                    // All callbacks write into the same map in list order, so a
                                    // later callback can overwrite a key set by an earlier one.
                                    if (callbacks != null && callbacks.size() > 0) {
                                        for (AddParametersCallBack callBack : callbackRegistry.callBacks) {
                                            if (callBack != null) {
                                                callBack.onAddEventParameters(additionEventParameterMap);
                                            }
                                        }
                                    }
                                    // The common block is built once per pass and shared by every
                                    // event in the payload.
                                    XNCommonParams commonParams = new XNCommonParams();
                                    commonParams.setScreen_height(AppInfo.getScreenHeight());
                                    commonParams.setScreen_width(AppInfo.getScreenWidth());
                                    commonParams.setUpload_time(TimeUtils.formatTime(System.currentTimeMillis()));
                                    commonParams.setOs_system("1");
                                    String osVersion = Build.VERSION.RELEASE;
                                    // Missing build strings fall back to "UnKnown" so the field is
                                    // filled rather than null; the model is also trimmed.
                                    if (osVersion == null) {
                                        osVersion = "UnKnown";
                                    }
                                    commonParams.setOs_version(osVersion);
                                    String phoneModel = Build.MODEL;
                                    if (phoneModel == null) {
                                        phoneModel = "UnKnown";
                                    } else {
                                        phoneModel = phoneModel.trim();
                                    }
                                    commonParams.setPhone_model(phoneModel);
                                    commonParams.setMarket_name(SdkConfig.marketName);
                                    // The operator name is looked up once and cached on the
                                    // GlobalState singleton; only an empty cached value triggers a
                                    // new lookup on a later pass.
                                    GlobalState simState = GlobalState.Holder.INSTANCE;
                                    if (TextUtils.isEmpty(simState.simOperatorName)) {
                                        Context context = ConfigManager.getInstance().application;
                                        String simOperatorName;
                                        // Without an application context, or when
                                        // LocalIdStore.canReadPhoneState is false, null is cached,
                                        // so the lookup runs again next pass.
                                        if (context == null || !LocalIdStore.canReadPhoneState()) {
                                            simOperatorName = null;
                                        } else {
                                            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                                            String carrierName = null;
                                            // On API 28 and later the carrier-id name is tried
                                            // first; an empty result falls through to the older
                                            // operator-name call.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                                CharSequence simCarrierIdName = telephonyManager.getSimCarrierIdName();
                                                if (!TextUtils.isEmpty(simCarrierIdName)) {
                                                    carrierName = simCarrierIdName.toString();
                                                }
                                            }
                                            if (TextUtils.isEmpty(carrierName)) {
                                                // The older call is used only when the SIM reports
                                                // ready; otherwise the literal "unknow" is cached,
                                                // which is not empty, so later passes keep it and do
                                                // not look again.
                                                simOperatorName = telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY
                                                        ? telephonyManager.getSimOperatorName() : "unknow";
                                            } else {
                                                simOperatorName = carrierName;
                                            }
                                        }
                                        simState.simOperatorName = simOperatorName;
                                    }
                                    commonParams.setSim_operator_name(simState.simOperatorName);
                                    commonParams.setSim_operator_id(AppInfo.getSimOperatorId());
                                    GlobalState imeiState = GlobalState.Holder.INSTANCE;
                                    // The imei field holds an MD5 of the raw identifier, computed
                                    // once and cached; an empty hash is stored as null so that a
                                    // later pass retries.
                                    if (TextUtils.isEmpty(imeiState.imei)) {
                                        imeiState.imeiOriginal = imeiState.getImeiOriginal();
                                        imeiState.imei = Md5Util.md5(imeiState.imeiOriginal);
                                        if (TextUtils.isEmpty(imeiState.imei)) {
                                            imeiState.imei = null;
                                        }
                                    }
                                    commonParams.setImei(imeiState.imei);
                                    commonParams.setImei_original(GlobalState.Holder.INSTANCE.getImeiOriginal());
                                    commonParams.setAndroid_id(GlobalState.Holder.INSTANCE.getAndroidId());
                                    commonParams.setProduct_name(SdkConfig.productName);
                                    commonParams.setApp_id(SdkConfig.appId);
                                    commonParams.setUuid(GlobalState.Holder.INSTANCE.getUuid());
                                    commonParams.setOld_uuid(GlobalState.Holder.INSTANCE.getOldUuid());
                                    commonParams.setOaid(GlobalState.oaid);
                                    commonParams.setLocal_device_id(GlobalState.Holder.INSTANCE.getLocalDeviceId());
                                    commonParams.setSm_device_id(GlobalState.Holder.INSTANCE.getSmDeviceId());
                                    commonParams.setCdid(GlobalState.cdid);
                                    commonParams.setSerial_number(Build.SERIAL);
                                    commonParams.setManufacturer(Build.MANUFACTURER);
                                    String brand = Build.BRAND;
                                    if (brand == null) {
                                        brand = "UnKnown";
                                    }
                                    // brand, package_name and the fields that follow go into the
                                    // extra-string part of the common block rather than through
                                    // named setters.
                                    commonParams.putExtraString("brand", brand.trim());
                                    commonParams.putExtraString("package_name", SdkConfig.packageName);
                                    GlobalState uuidState = GlobalState.Holder.INSTANCE;
                                    // Derived from the cached oaid once and then kept; only an
                                    // empty value causes it to be derived again.
                                    if (TextUtils.isEmpty(uuidState.oldUuidInner)) {
                                        uuidState.oldUuidInner = LocalIdStore.deriveOldUuid(uuidState.oaid);
                                    }
                                    commonParams.putExtraString("old_uuid_inner", uuidState.oldUuidInner);
                                    commonParams.putExtraString("app_version_code", SdkConfig.appVersionCode);
                                    commonParams.putExtraString("ssid", GlobalState.ssid);
                                    commonParams.putExtraString("sm_box_id", GlobalState.smBoxId);
                                    commonParams.putExtraString("channel_name", SdkConfig.channelName);
                                    // The bean is serialised with Gson and parsed back into an
                                    // org.json object so it can sit under "common" beside the
                                    // org.json events array.
                                    String commonBaseJson = JsonUtils.gson.toJson(commonParams);
                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        jsonObject.put("common", JsonUtils.parseJsonObject(commonBaseJson));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    JSONArray jsonArray = new JSONArray();
                                    // Null rows and rows with an empty event string are skipped,
                                    // so the array can hold fewer entries than were read, yet the
                                    // whole read list is what gets deleted on success.
                                    for (XNDBEventBean bean : events) {
                                        if (null == bean) {
                                            continue;
                                        }
                                        String eventJson = bean.getEvent();
                                        if (TextUtils.isEmpty(eventJson)) {
                                            continue;
                                        }
                                        JSONObject eventBaseJsonObject = JsonUtils.parseJsonObject(eventJson);

                                        JSONObject extraEventMap = null;
                                        try {
                                            // JSONObject.get throws when the key is missing, so an
                                            // event without extra_event_map lands in the catch and
                                            // gets an empty map below.
                                            extraEventMap = (JSONObject) eventBaseJsonObject.get("extra_event_map");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        if (extraEventMap == null) {
                                            extraEventMap = new JSONObject();
                                        }
                                        try {
                                            // Callback parameters only fill keys the event lacks;
                                            // see mergeMapIntoJson.
                                            eventBaseJsonObject.put("extra_event_map", mergeMapIntoJson(additionEventParameterMap, extraEventMap));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            GlobalState global = GlobalState.Holder.INSTANCE;
                                            // The IP is resolved once, when an application context
                                            // exists, and then cached. With no context it stays
                                            // null, and putting null into a JSONObject leaves the
                                            // ip key out.
                                            if (global.ip == null) {
                                                Application app = ConfigManager.getInstance().application;
                                                if (app != null) {
                                                    global.ip = LocalIdStore.getIp(app);
                                                }
                                            }
                                            eventBaseJsonObject.put("ip", global.ip);
                                            // Version fields already present in the event are
                                            // kept; only absent ones receive the SDK's values.
                                            if (!eventBaseJsonObject.has("app_version")) {
                                                Logger.info("eventBaseJsonObject APP_VERSION=APP_VERSION");
                                                eventBaseJsonObject.put("app_version", SdkConfig.appVersion);   // 加入APP版本
                                            }
                                            if (!eventBaseJsonObject.has("sdk_version")) {
                                                Logger.info("eventBaseJsonObject APP_VERSION=SDK_VERSION");
                                                eventBaseJsonObject.put("sdk_version", "1.0.1.015");   // 加入SDK版本
                                            }
                                            // Session fields, unlike the version fields, overwrite
                                            // whatever the event carried; with a null config none
                                            // of them are added.
                                            ConfigInfo session = ConfigManager.getInstance().getConfigInfo();
                                            if (null != session) {
                                                eventBaseJsonObject.put("user_id", session.userId);
                                                eventBaseJsonObject.put("latitude", session.latitude);
                                                eventBaseJsonObject.put("longitude", session.longitude);
                                                eventBaseJsonObject.put("ua", session.ua);
                                                // The network type is fetched once with the force
                                                // flag and stored back on the session, so later
                                                // events in the same pass reuse it.
                                                if (TextUtils.isEmpty(session.networkType)) {
                                                    session.networkType = LocalIdStore.getNetworkType(true);   // 强制获取一次网络模式
                                                }
                                                eventBaseJsonObject.put("network_type", session.networkType);
                                            }
                                        } catch (JSONException e) {
                                            Logger.info("eventBaseJsonObject APP_VERSION=333" + e.toString());
                                            e.printStackTrace();
                                        }
                                        jsonArray.put(eventBaseJsonObject);
                                    }
                                    try {
                                        jsonObject.put("events", jsonArray);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // The whole pass becomes one request: the common block plus
                                    // every event that survived the skips above.
                                    String sendData = jsonObject.toString();
                                    Logger.info("准备发送数据，sendData:" + sendData);
                                    XNResponse xnResponse = null;
                                    // 不加密的版本
                                    if (SdkConfig.debugMode) {
                                        // In debug mode the JSON text is posted unencrypted;
                                        // otherwise the encrypted bytes are posted, with the same
                                        // media type and url.
                                        HttpClient2 client = HttpClient2.getInstance();
                                        if (null != client.getClient()) {
                                            RequestBody body = RequestBody.create(HttpClient2.jsonMediaType, sendData);
                                            Request request = new Request.Builder().url(url).post(body).build();

                                            // try-with-resources closes the response in every
                                            // case. Any network, body or parse failure leaves
                                            // xnResponse null, which counts as a failed upload.
                                            try (Response response = client.getClient().newCall(request).execute()) {
                                                String sendResult = response.body().string();
                                                Logger.debug("发送结果是 sendResult = " + sendResult);
                                                xnResponse = JsonUtils.fromJson(sendResult, XNResponse.class);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                Logger.info("发送结果是 sendResult = " + e.toString());
                                            }
                                        }
                                    } else {
                                        // 加密版本
                                        // 加密
                                        byte[] encryptSendData = null;
                                        try {
                                            // If encryption throws, the bytes stay null, the error
                                            // is logged, and the pass falls through to the retry
                                            // without sending.
                                            encryptSendData = Encryptor.encrypt(sendData);
                                            if (encryptSendData != null) {
                                                Logger.info("准备发送数据，sendData 加密:" + new String(encryptSendData, "utf-8"));
                                            }
                                        } catch (Exception e) {
                                            Logger.info("准备发送数据，sendData加密异常:" + e.getMessage());
                                            e.printStackTrace();
                                        }
                                        HttpClient2 client = HttpClient2.getInstance();
                                        // Nothing is sent when encryption failed; the batch waits
                                        // for the retry.
                                        if (null != client.getClient() && null != encryptSendData) {
                                            RequestBody body = RequestBody.create(HttpClient2.jsonMediaType, encryptSendData);
                                            Request request = new Request.Builder().url(url).post(body).build();

                                            try (Response response = client.getClient().newCall(request).execute()) {
                                                String sendResult = response.body().string();
                                                Logger.debug("发送结果是 sendResult = " + sendResult);
                                                xnResponse = JsonUtils.fromJson(sendResult, XNResponse.class);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                Logger.info("发送结果是 sendResult = " + e.toString());
                                            }
                                        }
                                    }
                                    // Success depends only on the parsed reply's isSuccess. The
                                    // list deleted is the one read at the start of the pass, so
                                    // rows stored after that read stay for a later pass.
                                    if (xnResponse != null && xnResponse.isSuccess()) { // 发送成功了，清空数据库
                                        try {
                                            XNDBEventDatabase.getInstance().getXNEventsDao().delete(events);
                                            return;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            // A failed delete also returns without scheduling a
                                            // retry, so those rows remain stored and are sent
                                            // again by a later pass.
                                            return;
                                        }
                                    } else {
                                        // Every other outcome (no client, no reply, or a reply
                                        // without success) reaches the retry below.
                                        Logger.info("失败了，3s后重新上报一次");
                                    }
                                    // Only one retry. The retry is posted as type 2, which never
                                    // posts again. It keeps the failed pass's tag, so the retry
                                    // pass looks up the same stream with queryEvents(msgTag). A
                                    // type 4 pass read the rows type 3 relabelled "1" and "2", so
                                    // its retry looks those up.
                                    if (msgType == 4) {
                                        postMessage("1", 2, 3000);
                                        postMessage("2", 2, 3000);
                                    } else if (msgType != 2) {
                                        postMessage(msgTag, 2, 3000);
                                    }
                                }
                            }
                        }
                    };
                }
            }
        }
    }

    /**
     * Adds each non-empty key of map to data unless data already has it, and returns data, or a
     * new object when data was null. The object passed in is changed in place. Example: map {a=1,
     * b=2} merged into {"a":9} gives {"a":9,"b":2}.
     */
    public static JSONObject mergeMapIntoJson(HashMap<String, Object> map, JSONObject data) {
        if (data == null) {
            data = new JSONObject();
        }
        // A null or empty map returns data unchanged.
        if (map == null || map.size() <= 0) {
            return data;
        }
        try {
            Iterator<String> it = map.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                if (!TextUtils.isEmpty(key)) {
                    try {
                        // Existing keys win, so an event's own extra values are never replaced by
                        // callback parameters.
                        if (!data.has(key)) {
                            data.put(key, map.get(key));
                        }
                    } catch (JSONException e) {
                        // A failed put is logged and the loop moves on to the next key.
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            // Any other failure stops the merge, but the keys added so far stay and data is still
            // returned.
            Logger.error(e.toString());
        }
        return data;
    }
}
