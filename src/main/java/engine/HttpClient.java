package engine;

import b.a0;
import b.b0;
import b.d0;
import b.e0;
import b.g0;
import b.h0;
import b.i0;
import b.l;
import b.r;
import b.z;

import c.g;
import c.h;

import game.UtilLog;

import io.sentry.Sentry;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpClient {
    private static HttpClient ms_sdk;
    private z mHttpClient = null;
    private ConcurrentHashMap<String, Float> mProgress = null;

    interface ProgressHandler {
        void update(float rate, boolean isAllFinished, boolean isError); // 当进度有更新时
    }

    interface WsHandler {
        void update(String str);
    }

    private HttpClient() {
        initHttpClient();
    }

    private String checkUrl(String url) {
        return url.replaceAll("//", "/").replaceAll("https:/", "https://").replaceAll("http:/", "http://");
    }

    public static HttpClient getInstance() {
        if (ms_sdk == null) {
            ms_sdk = new HttpClient();
        }
        return ms_sdk;
    }

    private void initHttpClient() {
        try {
            l tls12 = new l.a_2(l.e).g(g0.SSL_3_0,
                            g0.TLS_1_3,
                            g0.TLS_1_2,
                            g0.TLS_1_1,
                            g0.TLS_1_0).a().b();
            l cleartext = new l.a_2(l.f_3).b();
            z.a_2 builder = new z.a_2();
            builder.b(Arrays.asList(tls12, cleartext));
            builder.J(true);
            builder.I(Arrays.asList(a0.HTTP_1_1));
            mHttpClient = builder.a();
        } catch (Exception e) {
            UtilLog.e("laya", "initHttpClient error: " + e.getMessage());
            e.printStackTrace();
            Sentry.captureException(e);
            r dispatcher = new r();
            dispatcher.j(100);
            dispatcher.k(20);

            mHttpClient = new z.a_2().c(dispatcher).a();
        }
    }

    public d0 ResponseGet(String url) {
        url = checkUrl(url);
        d0 result = null;
        try {
            b0 request = new b0.a_2().f(url)
                .b("Cache-control", "no-cache")  // 不需要缓存
                .b("Connection", "close")
                .a();

            result = mHttpClient.y(request).execute();
        } catch (IOException e) {
            UtilLog.e("laya", "ResponseGet-error: " + url + " " + e.getMessage());
            e.printStackTrace();
            Sentry.captureException(e);
        }

        return result;
    }

    public g SourceGet(String url) {
        url = checkUrl(url);
        d0 response = null;
        e0 body = null;
        g source = null;
        try {
            b0 request = new b0.a_2().f(url)
                .b("Cache-control", "no-cache")//这里就不需要缓存了
                .b("Connection", "close")
                .a();

            response = mHttpClient.y(request).execute();
            body = response.r();
            if (body == null) {
                Sentry.captureException(new Exception("SourceGet-error: " + url + " bodynull"));
                return null;
            }
            int code = response.F();
            if (code >= 200 && code < 300) {
                source = body.F();
            } else {
                UtilLog.e("laya", "BytesGet-code-error: " + url + " " + code);
                Sentry.captureException(new Exception("BytesGet-code-error: " + url + " " + code));
            }
        } catch (IOException e) {
            UtilLog.e("laya", "BytesGet-error: " + url + " " + e.getMessage());
            e.printStackTrace();
            Sentry.captureException(e);
        }

        return source;
    }

    public String StringGet(String url) {
        url = checkUrl(url);
        try {
            b0 request = new b0.a_2().f(url)
                .b("Cache-control", "no-cache")//这里就不需要缓存了
                .b("Connection", "close")
                .a();

            d0 response = mHttpClient.y(request).execute();
            e0 body = response.r();
            if (body == null) {
                Sentry.captureException(new Exception("StringGet-error: " + url + " bodynull"));
                return null;
            }
            int code = response.F();
            if (code >= 200 && code < 300) {
                return body.G();
            } else {
                UtilLog.e("laya", "StringGet-code-error: " + url + " " + code);
                Sentry.captureException(new Exception("StringGet-code-error: " + url + " " + code));
                return "";
            }
        } catch (IOException e) {
            UtilLog.e("laya", "StringGet-error: " + url + " " + e.getMessage());
            e.printStackTrace();
            Sentry.captureException(e);
            return "";
        }
    }

    public void WebSocketGet(String url, WsHandler handler) {
        b0 request = new b0.a_2()
            .f(url).a();

        final String[] result = {null};
        mHttpClient.z(request, new i0() {
            @Override
            public void onOpen(h0 webSocket, d0 response) {
                super.onOpen(webSocket, response);
                UtilLog.e("laya", "newWebSocket onOpen");
                webSocket.c("version");
            }

            @Override
            public void onMessage(h0 webSocket, String text) {
                super.onMessage(webSocket, text);
                UtilLog.e("laya", "newWebSocket onMessage2" + text);
                result[0] = text;
                webSocket.a(1000, "finish");
            }

            @Override
            public void onMessage(h0 webSocket, h bytes) {
                super.onMessage(webSocket, bytes);
                UtilLog.e("laya", "newWebSocket onMessage1" + bytes);
                result[0] = bytes.u();
                webSocket.a(1001, "finish");
            }

            @Override
            public void onClosing(h0 webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
                UtilLog.e("laya", "newWebSocket onClosing " + code + " " + reason);
            }

            @Override
            public void onClosed(h0 webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                UtilLog.e("laya", "newWebSocket onClosed " + code + " " + reason);
                handler.update(result[0]);
            }

            @Override
            public void onFailure(h0 webSocket, Throwable t, d0 response) {
                super.onFailure(webSocket, t, response);
                t.printStackTrace();
                Sentry.captureException(t);
                UtilLog.e("laya", "newWebSocket onFailure");
                handler.update(result[0]);
            }

        });
    }

    public void addProgressUrl(String url) {
        mProgress.put(url, 0.0f);
    }

    public void checkProgress(ProgressHandler handler) {
        if (mProgress == null) {
            handler.update(1.0f, true, false);
            return;
        }

        float totalRate = 0.0f;
        int count = 0;
        boolean isAllFinished = true;
        boolean isError = false;
        for (Map.Entry<String, Float> entry : mProgress.entrySet()) {
            count += 1;
            float rate = entry.getValue();
            if (rate <= -100) {
                totalRate += 1;
                isError = true;
            } else if (rate < 0.0f) {
                totalRate += 1;//已经结束
            } else {
                totalRate += rate;
                isAllFinished = false;//有还没结束的
            }
        }

        handler.update(totalRate / count, isAllFinished, isError);
    }

    public void setRespResult(String url, long current, long length, boolean isFinished, boolean isError) {
        if (mProgress != null) {
            float oldRate = 0.0f;
            if (mProgress.containsKey(url)) {
                oldRate = mProgress.get(url);
            }

            if (oldRate < 0.0f) {
                //已经结束
                return;
            }

            if (isError) {
                mProgress.put(url, -100f);
                return;
            }

            if (isFinished) {
                mProgress.put(url, -1f);
                return;
            }

            float newRate = length > 0 ? (float)current / (float)length : 0.0f;

            if (newRate >= oldRate) {
                mProgress.put(url, newRate);
            }
        }
    }

    public void startCalcProgress() {
        mProgress = new ConcurrentHashMap<>();
    }
}
