/*
 * Sends the uuid request over HTTPS with OkHttp and parses the reply into XNResponse<XNUuidBean>.
 * getInstance creates one shared instance with double-checked locking on the volatile field, and
 * that instance lazily builds one OkHttpClient reused by both post methods. postJson sends a JSON
 * string and postBytes sends a byte array. Each returns null instead of throwing when the client
 * is unavailable or the call or parsing fails.
 */
package com.quatatec.plus.statistic.http;

import com.google.gson.reflect.TypeToken;
import com.quatatec.plus.statistic.bean.XNResponse;
import com.quatatec.plus.statistic.bean.XNUuidBean;
import com.quatatec.plus.statistic.util.JsonUtils;
import com.quatatec.plus.statistic.util.Logger;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class HttpClient2 {

    public OkHttpClient client = null;
    public static volatile HttpClient2 instance;

    public static HttpClient2 getInstance() {
        if (instance == null) {
            synchronized (HttpClient2.class) {
                if (instance == null) {
                    instance = new HttpClient2();
                }
            }
        }
        return instance;
    }

    public final OkHttpClient getClient() {
        // If building fails, client stays null, this call returns null, and the next call tries to
        // build again.
        if (client == null) {
            try {
                // 创建OkHttpClient.Builder
                OkHttpClient.Builder builder = new OkHttpClient.Builder();

                // 配置主机验证，使用系统默认校验
                builder.hostnameVerifier(new SystemHostnameVerifier());

                // With retries on connection failure turned off, OkHttp does not silently repeat a
                // failed request, so the failure reaches the caller and its own retry logic.
                builder.retryOnConnectionFailure(false);

                // Only the connect timeout is set; read and write timeouts keep OkHttp's defaults.
                builder.connectTimeout(10, TimeUnit.SECONDS);

                client = builder.build();

            } catch (Exception e) {
                e.printStackTrace();
                client = null;
            }
        }

        return client;
    }

    /**
     * Both post methods use this type, so the encrypted bytes sent by postBytes are also labelled
     * as JSON.
     */
    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");


    public XNResponse<XNUuidBean> postJson(String url, String content) {
        OkHttpClient client = getClient();
        if (client == null) {
            return null;
        }
        Logger.debug("网络请求UUID = " + content);
        RequestBody body = RequestBody.create(jsonMediaType, content);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        try {

            // execute blocks the calling thread, so this must run off the Android main thread, as
            // UuidFetchTask does on the thread pool.
            Response response = client.newCall(request).execute();
            try {
                String result = response.body().string();
                Logger.info("网络请求UUID成功 = " + result);

                // The anonymous TypeToken subclass keeps the full generic type, so Gson can fill
                // XNUuidBean inside XNResponse.
                return JsonUtils.fromJson(result, new TypeToken<XNResponse<XNUuidBean>>() {
                }.getType());
            } finally {
                // The finally block closes the response even when reading or parsing throws, which
                // releases the connection.
                if (response != null) {
                    response.close();
                }
            }


        } catch (Exception e) {
            // Any network, read or parse exception is logged and converted into the null return
            // below.
            e.printStackTrace();
            Logger.debug("网络请求UUID错误  = " + e.toString());
        }

        return null;
    }

    public XNResponse<XNUuidBean> postBytes(String url, byte[] content) {
        OkHttpClient client = getClient();
        if (client == null) {
            return null;
        }

        // Follows the same flow as postJson, except that the body is the raw byte array and it is
        // not logged before sending.
        RequestBody body = RequestBody.create(jsonMediaType, content);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        try {

            Response response = client.newCall(request).execute();
            try {
                String result = response.body().string();
                Logger.info("网络请求UUID成功 = " + result);

                return JsonUtils.fromJson(result, new TypeToken<XNResponse<XNUuidBean>>() {
                }.getType());
            } finally {
                if (response != null) {
                    response.close();
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("网络请求UUID错误  = " + e.toString());
        }

        return null;
    }
}
