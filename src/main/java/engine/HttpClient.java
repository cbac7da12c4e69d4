/*
 * Wraps one shared OkHttp client for blocking HTTP GETs, a one-shot WebSocket query and a per-URL
 * download progress table. getInstance builds the client once. Every GET first normalises its URL
 * with checkUrl and sends no-cache and Connection: close headers. Failures are logged and sent to
 * Sentry rather than thrown, so callers tell outcomes apart by return value. Progress tracking has
 * its own order of calls: startCalcProgress creates the map, addProgressUrl and setRespResult
 * write per-URL rates, and checkProgress folds them into one overall rate for a ProgressHandler.
 */
package engine;

import okhttp3.ConnectionSpec;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.BufferedSource;
import okio.ByteString;

import game.UtilLog;

import io.sentry.Sentry;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpClient {
    /**
     * Created lazily by getInstance and never reset, so the OkHttp client and the progress map
     * last for the whole process.
     */
    private static HttpClient ms_sdk;
    private OkHttpClient mHttpClient = null;
    /**
     * Null until startCalcProgress runs. Each value is a non-negative fraction while its URL is
     * loading, -1 once it has finished and -100 after an error, as written by setRespResult.
     */
    private ConcurrentHashMap<String, Float> mProgress = null;

    interface ProgressHandler {
        /**
         * The rate is the mean over all tracked URLs, with finished or failed URLs counting as 1.
         */
        void update(float rate, boolean isAllFinished, boolean isError); // 当进度有更新时
    }

    interface WsHandler {
        /**
         * Receives the first WebSocket reply, or null when the socket closed or failed before any
         * reply arrived.
         */
        void update(String message);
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
            // Two connection specs are offered in order: a TLS spec that allows each listed
            // protocol version and every cipher suite the socket has enabled, and a cleartext spec
            // so plain http URLs still connect.
            ConnectionSpec tls = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(TlsVersion.SSL_3_0,
                            TlsVersion.TLS_1_3,
                            TlsVersion.TLS_1_2,
                            TlsVersion.TLS_1_1,
                            TlsVersion.TLS_1_0).allEnabledCipherSuites().build();
            ConnectionSpec cleartext = new ConnectionSpec.Builder(ConnectionSpec.CLEARTEXT).build();
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectionSpecs(Arrays.asList(tls, cleartext));
            builder.retryOnConnectionFailure(true);
            // Only HTTP/1.1 is negotiated, so the Connection: close header sent by each GET
            // applies to every request.
            builder.protocols(Arrays.asList(Protocol.HTTP_1_1));
            mHttpClient = builder.build();
        } catch (Exception e) {
            UtilLog.e("laya", "initHttpClient error: " + e.getMessage());
            e.printStackTrace();
            Sentry.captureException(e);
            Dispatcher dispatcher = new Dispatcher();
            dispatcher.setMaxRequests(100);
            dispatcher.setMaxRequestsPerHost(20);

            mHttpClient = new OkHttpClient.Builder().dispatcher(dispatcher).build();
        }
    }

    /**
     * Returns the response whatever its status code, or null on an I/O failure. The caller owns
     * the response and must close it to free the connection.
     */
    public Response ResponseGet(String url) {
        url = checkUrl(url);
        Response result = null;
        try {
            Request request = new Request.Builder().url(url)
                .header("Cache-control", "no-cache")  // 不需要缓存
                .header("Connection", "close")
                .build();

            result = mHttpClient.newCall(request).execute();
        } catch (IOException e) {
            UtilLog.e("laya", "ResponseGet-error: " + url + " " + e.getMessage());
            e.printStackTrace();
            Sentry.captureException(e);
        }

        return result;
    }

    /**
     * Returns a streaming source only for a 2xx status. A non-2xx status closes the body and
     * returns null, as do a missing body and an I/O failure. The source is still backed by the
     * open response, so the caller must close it when done.
     */
    public BufferedSource SourceGet(String url) {
        url = checkUrl(url);
        Response response = null;
        ResponseBody body = null;
        BufferedSource source = null;
        try {
            Request request = new Request.Builder().url(url)
                .header("Cache-control", "no-cache")//这里就不需要缓存了
                .header("Connection", "close")
                .build();

            response = mHttpClient.newCall(request).execute();
            body = response.body();
            if (body == null) {
                Sentry.captureException(new Exception("SourceGet-error: " + url + " bodynull"));
                return null;
            }
            int code = response.code();
            if (code >= 200 && code < 300) {
                source = body.source();
            } else {
                body.close();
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

    /**
     * The outcome shows in the return value: body text for 2xx, null when the response has no
     * body, and an empty string for a non-2xx status or an I/O error. body.string() reads the
     * whole body and closes it.
     */
    public String StringGet(String url) {
        url = checkUrl(url);
        try {
            Request request = new Request.Builder().url(url)
                .header("Cache-control", "no-cache")//这里就不需要缓存了
                .header("Connection", "close")
                .build();

            Response response = mHttpClient.newCall(request).execute();
            ResponseBody body = response.body();
            if (body == null) {
                Sentry.captureException(new Exception("StringGet-error: " + url + " bodynull"));
                return null;
            }
            int code = response.code();
            if (code >= 200 && code < 300) {
                return body.string();
            } else {
                body.close();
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

    /**
     * Opens a socket to the URL as given, without checkUrl, sends "version" once the socket is
     * open, and treats the first reply as the answer. The handler runs on an OkHttp background
     * thread and is reached through onClosed or onFailure.
     */
    public void WebSocketGet(String url, WsHandler handler) {
        Request request = new Request.Builder()
            .url(url).build();

        // A one-element array lets the anonymous listener store the reply for the later close or
        // failure callback. It stays null if no message arrives.
        final String[] result = {null};
        mHttpClient.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                UtilLog.e("laya", "newWebSocket onOpen");
                webSocket.send("version");
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                UtilLog.e("laya", "newWebSocket onMessage2" + text);
                result[0] = text;
                // The socket closes right after the first reply, and the reply is delivered to the
                // handler from onClosed, not here.
                webSocket.close(1000, "finish");
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);
                UtilLog.e("laya", "newWebSocket onMessage1" + bytes);
                result[0] = bytes.utf8();
                webSocket.close(1001, "finish");
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
                UtilLog.e("laya", "newWebSocket onClosing " + code + " " + reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                UtilLog.e("laya", "newWebSocket onClosed " + code + " " + reason);
                handler.update(result[0]);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                t.printStackTrace();
                Sentry.captureException(t);
                UtilLog.e("laya", "newWebSocket onFailure");
                // The failure path also calls the handler, so the caller always hears back even
                // when the handshake fails, with whatever result[0] holds, usually null.
                handler.update(result[0]);
            }

        });
    }

    /**
     * Registers the URL at rate 0 so it counts as unfinished, resetting any earlier entry.
     * startCalcProgress must have run first because mProgress starts null.
     */
    public void addProgressUrl(String url) {
        mProgress.put(url, 0.0f);
    }

    public void checkProgress(ProgressHandler handler) {
        // Without startCalcProgress nothing is tracked, so progress is reported as complete with
        // no error.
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
            // Example: rates 0.5, -1 and -100 give a total of 0.5+1+1 = 2.5 over 3, about 0.83,
            // with isAllFinished false and isError true.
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

        // With no URL added yet there is nothing to wait for: the rate is 1, as with no map.
        handler.update(count > 0 ? totalRate / count : 1.0f, isAllFinished, isError);
    }

    /**
     * Does nothing until startCalcProgress has run. A URL that was never added starts from an old
     * rate of 0.
     */
    public void setRespResult(String url, long current, long length, boolean isFinished, boolean isError) {
        if (mProgress != null) {
            float oldRate = 0.0f;
            if (mProgress.containsKey(url)) {
                oldRate = mProgress.get(url);
            }

            // A negative rate means finished (-1) or failed (-100). That state is final, so later
            // events for the URL cannot change it.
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

            // Example: current 300 of length 1000 gives 0.3. An unknown or zero length gives 0.
            float newRate = length > 0 ? (float)current / (float)length : 0.0f;

            // The rate only moves forward: a later 0.2 after 0.3 is dropped.
            if (newRate >= oldRate) {
                mProgress.put(url, newRate);
            }
        }
    }

    /**
     * Replaces the map, so all earlier tracking is discarded.
     */
    public void startCalcProgress() {
        mProgress = new ConcurrentHashMap<>();
    }
}
