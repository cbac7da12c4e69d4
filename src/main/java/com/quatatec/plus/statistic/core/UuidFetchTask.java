/*
 * Requests the device uuid from the server once per run. On success it stores the uuid, the
 * SmDeviceId and the local device id in GlobalState and in LocalIdStore for the rest of the SDK.
 * In debug mode the parameters go as plain JSON to a test endpoint; otherwise they are encrypted
 * and posted to the production endpoint. A rate-limited reply schedules one retry through
 * RetryScheduler, and any other failure or exception in run schedules a polling retry; each retry
 * submits a new UuidFetchTask to ThreadPoolHolder.executor.
 */
package com.quatatec.plus.statistic.core;

import android.os.Handler;
import android.text.TextUtils;

import com.quatatec.plus.statistic.http.HttpClient2;
import com.quatatec.plus.statistic.bean.XNResponse;
import com.quatatec.plus.statistic.bean.XNUuidBean;
import com.quatatec.plus.statistic.bean.XNUuidParams;
import com.quatatec.plus.statistic.c.SdkConfig;
import com.quatatec.plus.statistic.c.GlobalState;
import com.quatatec.plus.statistic.e.EventReporter;
import com.quatatec.plus.statistic.util.Encryptor;
import com.quatatec.plus.statistic.util.JsonUtils;
import com.quatatec.plus.statistic.util.Logger;
import com.quatatec.plus.statistic.util.ThreadPoolHolder;

import java.lang.ref.WeakReference;

// 获取 uuid 请求
public class UuidFetchTask implements Runnable {                                                          

    @Override
    public void run() {
        try {
            XNResponse<XNUuidBean> getuuidResponse = null;

            // The params are serialized once with the shared Gson instance, and the same JSON
            // string is either sent directly or encrypted.
            XNUuidParams params = UuidParamsFactory.build();
            String sendData = JsonUtils.gson.toJson(params);
            Logger.debug("uuid params = " + sendData);

            if (SdkConfig.debugMode) {
                Logger.debug("uuid准备发送请求，测试不加密地址:" + "https://test.api.example/sendTo/getboxuuid");
                getuuidResponse = HttpClient2.getInstance().postJson("https://test.api.example/sendTo/getboxuuid", sendData);
            } else {

                // If Encryptor.encrypt throws, this initial empty array is what gets posted.
                byte[] encrypt = new byte[0];

                try {
                    encrypt = Encryptor.encrypt(sendData);
                    if (encrypt != null) {
                        Logger.debug("uuid准备发送请求，sendData 加密:" + new String(encrypt, "utf-8"));
                    }
                } catch (Exception e) {
                    Logger.debug("uuid准备发送请求，sendData加密异常:" + e.getMessage());
                    e.printStackTrace();
                }

                Logger.debug("uuid准备发送请求，加密正式地址：" + "https://api.example/sendTo/getdecodeboxuuid");
                getuuidResponse = HttpClient2.getInstance().postBytes("https://api.example/sendTo/getdecodeboxuuid", encrypt);
            }


            // HttpClient2 returns null when its client cannot be built or the call or parsing
            // throws; that case is reported and turned into the polling retry below.
            if (getuuidResponse != null) {
                if (getuuidResponse.isSuccess()) {
                    XNUuidBean data = getuuidResponse.getData();

                    // Throwing here sends a successful reply without data into the catch block,
                    // and so into the polling retry.
                    if (data == null) {
                        throw new RuntimeException("XNUuidBean为null");
                    }

                    String uuid = data.getUuid();
                    // Only a non-empty uuid is stored, and only then are the SmDeviceId and the
                    // limited flag handled. An empty uuid still falls through to the local device
                    // id handling and to clearing the requesting flag.
                    if (TextUtils.isEmpty(uuid) == false) {
                        if (TextUtils.isEmpty(uuid)) {
                            Logger.log("保存uuid " + "uuid为空");
                        } else {
                            // 保存到缓存
                            Logger.log("保存uuid " + "到mmkv缓存");
                            GlobalState.uuid = uuid;
                            LocalIdStore.getStorage().encode("xn_key_sp_uuid", uuid);
                        }


                        GlobalState.uuid = uuid;

                        // 设置设备ID
                        if (TextUtils.isEmpty(data.getSmDeviceId()) == false) {
                            Logger.debug("获取uuid返回数美SmDeviceId：" + data.getSmDeviceId());
                            GlobalState.smDeviceId = data.getSmDeviceId();

                            //持久化
                            LocalIdStore.getStorage().encode("xn_key_sm_device_id", GlobalState.smDeviceId);

                        } else {
                            Logger.warn("获取uuid返回数美SmDeviceId异常为空，请检查数美传参是否正常：" + data.getSmDeviceId());
                        }

                        Logger.debug("uuid请求到了，上报数据库中所有事件！");

                        // Clearing the limited flag lets a later rate-limited reply schedule its
                        // retry again.
                        UuidRequestState.setLimited(false);
                        UuidRequestState.log("服务器返回uuid");
                    }

                    Logger.log("-->> DemoStat uuid = " + uuid);

                    String localDeviceId = data.getLocalDeviceId();
                    // An empty localDeviceId leaves GlobalState.localDeviceId and the stored value
                    // as they were.
                    if (!TextUtils.isEmpty(localDeviceId)) {
                        LocalIdStore.save(localDeviceId, false);
                        GlobalState.localDeviceId = localDeviceId;
                    }

                    Logger.log("-->> DemoStat localDeviceId = " + localDeviceId);

                    // 请求完成，关闭请求flag
                    UuidRequestState.setRequesting(false);
                    // Success ends the request cycle: the requesting flag is cleared and any
                    // pending retry in RetryScheduler is cancelled, so a scheduled poll does not
                    // fire after the uuid arrived.
                    RetryScheduler.getInstance().cancel();

                } else {
                    // On a rate-limit reply, if UuidRequestState.isLimited is already set the task
                    // returns without scheduling anything. Otherwise it marks a request as in
                    // progress and schedules one retry with the argument 30, matching the
                    // 30-second wait in the log text.
                    if (getuuidResponse.isLimit()) {
                        //限流：30秒后重试
                        if (UuidRequestState.isLimited) {
                            return;
                        }
                        UuidRequestState.setRequesting(true);
                        RetryScheduler.getInstance().schedule(new RetryScheduler.RetryCallback() {
                            @Override
                            public void onRetry() {
                                Logger.log("==> 限流请求...");
                                EventReporter.getInstance().report(false, "Error:限流请求,在30秒后重试");
                                // 30s后重试
                                UuidFetchTask task = new UuidFetchTask();
                                // The executor is initialized here if it is still null, so execute
                                // below has a pool to run on.
                                if (ThreadPoolHolder.executor == null) {
                                    ThreadPoolHolder.init();
                                }
                                ThreadPoolHolder.executor.execute(task);
                                // After the new task is submitted, all pending callbacks and
                                // messages on the scheduler's handler are removed, so other queued
                                // retries do not start another request. If the weakly held handler
                                // is gone, nothing is removed.
                                WeakReference<Handler> handlerRef = RetryScheduler.getInstance().handlerRef;
                                if (handlerRef != null) {
                                    Handler handler = handlerRef.get();
                                    if (handler != null) {
                                        handler.removeCallbacksAndMessages(null);
                                    }
                                }
                            }
                        }, 30);
                    } else {
                        // An unsuccessful reply that is not rate-limited is reported, then thrown
                        // so that the catch block schedules the polling retry.
                        EventReporter.getInstance().report(false, "Error:请求uuid失败");

                        throw new RuntimeException("");
                    }
                }
            } else {
                EventReporter.getInstance().report(false, "UUID请求错误");

                throw new RuntimeException("");
            }
        } catch (Exception e) {
            // Every exception from run ends here, including the deliberate ones above, and
            // schedules a polling retry with -1 as the argument. Unlike the rate-limit path, this
            // callback does not clear the handler's other pending messages.
            e.printStackTrace();
            RetryScheduler.getInstance().schedule(new RetryScheduler.RetryCallback() {
                @Override
                public void onRetry() {
                    Logger.log("==> 轮询请求...");
                    EventReporter.getInstance().report(false, "Error:轮询请求");
                    // 轮询UUID
                    UuidFetchTask task = new UuidFetchTask();
                    if (ThreadPoolHolder.executor == null) {
                        ThreadPoolHolder.init();
                    }
                    ThreadPoolHolder.executor.execute(task);
                }
            }, -1);
        }
    }
}
