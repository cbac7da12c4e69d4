/*
 * Test helper that runs an in-process HTTP server on a random loopback port, standing in for the
 * ThinkingData receiver. It queues the first event of every posted batch. It also lets a test edit
 * the app's manifest meta-data and rebuild GameProxyApplication against the server. Being
 * AutoCloseable, it stops the server at the end of try-with-resources.
 */
package com.jallabex;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** A loopback ThinkingData collector; restarts the app's analytics part pointed at it. */
public class TdCollector implements AutoCloseable {

    private final HttpServer server;
    private final BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();

    public TdCollector() throws IOException {
        // Port 0 lets the OS choose a free port; restartApp reads it back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/td/sync", ex -> {
            try {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // Only the first element of the data array is kept, so a batch of several events
                // records just one.
                events.add(new JSONObject(body).getJSONArray("data").getJSONObject(0));
            } catch (Exception e) {
                // A body that fails to parse ends the handler with an IOException and queues
                // nothing.
                throw new IOException(e);
            }
            // A length of -1 sends the 200 status with no response body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
    }

    public Bundle meta() {
        Application app = RuntimeEnvironment.getApplication();
        // Returns the live meta-data Bundle of the shadow package info, so edits show up the next
        // time the app reads its manifest.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
    }

    public GameProxyApplication restartApp() {
        // Each restart points thinkingdata.url at this server before onProxyCreate reads the
        // meta-data.
        meta().putString("thinkingdata.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/td");
        GameProxyApplication proxy = new GameProxyApplication();
        proxy.onProxyCreate();
        return proxy;
    }

    /** Waits for the given events (event name, or #type for user operations), in any order. */
    public Map<String, JSONObject> until(String... names) throws Exception {
        Map<String, JSONObject> seen = new HashMap<>();
        for (String name : names) {
            while (!seen.containsKey(name)) {
                // Each poll waits up to five seconds; a timeout fails the test naming the event
                // still missing.
                JSONObject e = events.poll(5, TimeUnit.SECONDS);
                assertNotNull("never received " + name, e);
                // Keyed by #event_name, or by #type when that is absent. putIfAbsent keeps the
                // first of repeated names, and unrequested events stay in the map too.
                seen.putIfAbsent(e.optString("#event_name", e.getString("#type")), e);
            }
        }
        return seen;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
