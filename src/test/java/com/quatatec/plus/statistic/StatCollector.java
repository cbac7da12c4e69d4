/*
 * Gives the statistics tests a local HTTP endpoint and a way to restart the SDK against it. The
 * constructor starts a JDK HttpServer on a free loopback port, whose handler stores each body and
 * takes one queued reply. startSdk drops every SDK singleton and starts again with the endpoint in
 * the app's metadata, and takeAllRequests can then reroute the SDK's HTTP client as well.
 * nextJson, drain and rows let a test wait for uploads, wait for the upload thread and count
 * stored events. A test calls them in the order constructor, startSdk, then takeAllRequests if
 * needed, and close.
 */
package com.quatatec.plus.statistic;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.DatabaseUtils;

import com.quatatec.plus.statistic.core.ConfigManager;
import com.quatatec.plus.statistic.core.UuidRequestState;
import com.quatatec.plus.statistic.db.database.XNDBEventDatabase;
import com.quatatec.plus.statistic.e.EventReporter;
import com.quatatec.plus.statistic.e.SendMessageThread;
import com.quatatec.plus.statistic.http.HttpClient2;
import com.quatatec.plus.statistic.plus.XNPlusConfigApi;
import com.quatatec.plus.statistic.plus.XNPlusUploadMode;
import com.quatatec.plus.statistic.registry.AddParametersRegistry;
import com.quatatec.plus.statistic.timer.TaskScheduler;
import com.quatatec.plus.statistic.timer.TimerManager;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

/**
 * Loopback collector for tests: records each request body and answers the queued replies, then
 * {"code":0}. startSdk gives the SDK fresh state pointed at it.
 */
public final class StatCollector implements AutoCloseable {

    /**
     * The server's handler thread adds to this queue while test threads read it, so a blocking
     * queue lets nextJson wait for a body.
     */
    public final LinkedBlockingQueue<String> bodies = new LinkedBlockingQueue<>();
    /**
     * Each request consumes one reply, in the order they were queued; once the queue is empty,
     * every request gets the default.
     */
    public final ConcurrentLinkedQueue<String> replies = new ConcurrentLinkedQueue<>();
    public final String url;
    private final HttpServer server;

    public StatCollector() throws IOException {
        // Port 0 lets the OS pick a free port, which is read back below to build url; a backlog of
        // 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is stored before a reply is chosen, so a body found in the queue means the
            // request has already arrived.
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            String reply = replies.poll();
            byte[] out = (reply == null ? "{\"code\":0}" : reply).getBytes(UTF_8);
            // The HTTP status is always 200; success or failure is carried only by the code in the
            // body.
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/niudata/upload";
    }

    /** Debug (plain) uploads to this collector; the heartbeat is held so that only explicit flushes run. */
    public void startSdk(Application app) throws Exception {
        // The old upload thread is stopped while it can still be reached through the instance that
        // is about to be cleared.
        if (EventReporter.instance != null) {
            EventReporter.instance.sendMessageThread.quit();
        }
        // drain posts through this static handler, so it is cleared together with the reporter and
        // must not point at the thread that was just stopped.
        SendMessageThread.handler = null;
        EventReporter.instance = null;
        if (XNDBEventDatabase.instance != null) {
            XNDBEventDatabase.instance.close();
        }
        XNDBEventDatabase.instance = null;
        if (TimerManager.instance != null) {
            // Slots 0 to 3 are the timer ids these tests use; cancelling them all keeps an earlier
            // test's timers from firing into the new SDK.
            for (int id = 0; id < 4; id++) {
                TimerManager.instance.cancelTask(id);
            }
        }
        TimerManager.instance = null;
        HttpClient2.instance = null;
        AddParametersRegistry.instance = null;
        ConfigManager.instance = null;
        // These uuid request flags are plain statics, so an in-flight request or rate limit from a
        // previous test would otherwise carry over.
        UuidRequestState.isRequesting = false;
        UuidRequestState.isLimited = false;
        // The collector's url is written under the manifest metadata key xnplus.url in
        // Robolectric's package info before preInit runs.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("xnplus.url", url);
        XNPlusConfigApi.getInstance().setUploadUrlMode(XNPlusUploadMode.MODE_DEBUG).preInit(app);
        // Fills slot 0 with a no-op task an hour away, so within a test's simulated time the only
        // uploads are flushes and the SDK's own triggers.
        TimerManager.getInstance().getScheduledTasks().put(0, TaskScheduler.getInstance().schedule(3600L, () -> { }));
    }

    /** Sends every request of the SDK's HTTP client, the uuid task's fixed addresses too, here. */
    public void takeAllRequests() {
        // The interceptor changes only the URL and keeps the method, headers and body, so the
        // collector receives the same payload the SDK built.
        HttpClient2.getInstance().client = new OkHttpClient.Builder().addInterceptor(
                chain -> chain.proceed(chain.request().newBuilder().url(url).build())).build();
    }

    public JSONObject nextJson() throws Exception {
        // Gives null after ten seconds with no body instead of throwing, so callers that use the
        // result at once fail with a NullPointerException.
        String body = bodies.poll(10, SECONDS);
        return body == null ? null : new JSONObject(body);
    }

    /** Waits until the uploader thread has handled everything posted so far. */
    public static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The runnable is queued behind every message already posted to the uploader's handler, so
        // the countdown proves those have run; a null handler throws here.
        SendMessageThread.handler.post(done::countDown);
        if (!done.await(10, SECONDS)) {
            throw new AssertionError("uploader thread busy");
        }
    }

    public static long rows() {
        // Counts every row in the event table that XNDBEventDatabase.TABLE names.
        return DatabaseUtils.queryNumEntries(XNDBEventDatabase.getInstance().getReadableDatabase(), XNDBEventDatabase.TABLE);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
