/*
 * Gives Robolectric tests a running GameServer and a MainActivity whose manifest meta-data URLs
 * point at that server's port, plus the host duties Robolectric leaves out. launch clears the
 * engine, cache and splash singletons, rewrites the meta-data, then builds the activity. step
 * advances the main looper 100 ms, sleeps for worker threads and fires onPageFinished once per new
 * non-empty loadDataWithBaseURL; waitFor repeats step until a condition holds. The Scripts shadow
 * records every evaluated script in a static list shared by all Host instances, which launch
 * empties. Tests call stop afterwards so the server, timers and handlers don't reach the next
 * test.
 */
package game;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import gameserver.GameServer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test host: the stand-in server on a free port, the app pointed at it, the WebView's host part. */
public class Host {
    /** WebView as Robolectric shadows it, keeping every script evaluated and the debug switch. */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        /**
         * A synchronized list: single adds are atomic, but streaming over it is not, so readers
         * that stream hold its lock, as script() does.
         */
        public static final List<String> all = Collections.synchronizedList(new ArrayList<>());
        /**
         * The static method below stores the flag instead of calling the platform, so tests can
         * read whether the page asked for debugging.
         */
        public static boolean debugOn;

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            all.add(script);
            // The script is recorded before the shadow handles it, so it is kept even if that
            // handling throws.
            super.evaluateJavascript(script, callback);
        }

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean on) {
            debugOn = on;
        }
    }

    public final GameServer server;
    public MainActivity activity;
    /**
     * Last load already reported for each WebView, compared by identity, so each load gets
     * onPageFinished exactly once.
     */
    private final Map<WebView, Object> finished = new HashMap<>();

    public Host() {
        // Port 0 asks for any free port, which url() and launch() later read back through
        // getListeningPort.
        this(new GameServer(0, new File("stubs/server/game"), GameServer.readKey(new File("src/main/AndroidManifest.xml"))));
    }

    public Host(GameServer server) {
        this.server = server;
        try {
            // Started in the constructor so the port is bound before launch() rewrites the
            // settings; a failure is rethrown unchecked, so tests can build a Host in a field
            // initialiser.
            server.start(5000, true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The stand-in server, answering the requests whose path ends with pathEnd with text. */
    public static GameServer answering(String pathEnd, String mime, String text) {
        // Same file root as the default server but an empty key; only matching paths are answered
        // here, and they are logged in the same "GET uri" form because super.serveHttp is skipped
        // for them.
        return new GameServer(0, new File("stubs/server/game"), "") {
            @Override
            protected Response serveHttp(IHTTPSession session) {
                // Matching is by suffix, so "app.native.config" catches both the /game/ and the
                // /check/ variant of the path.
                if (session.getUri().endsWith(pathEnd)) {
                    requests.add("GET " + session.getUri());
                    return newFixedLengthResponse(Response.Status.OK, mime, text);
                }
                return super.serveHttp(session);
            }
        };
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getListeningPort() + path;
    }

    /** Starts game.MainActivity afresh, its settings pointing at this server. */
    public MainActivity launch() throws Exception {
        // Static singletons survive between tests in one JVM; without clearing them the new
        // activity would reuse the engine and file server of the previous test.
        reset("engine.WebviewEngine", "ms_sdk");
        reset("engine.GameCore", "ms_sdk");
        reset("engine.CacheManager", "ms_sdk");
        reset("game.SplashDialog", "mDialog");
        Scripts.all.clear();
        Application app = RuntimeEnvironment.getApplication();
        // The mutable package info lets the meta-data be edited in place before the activity reads
        // it.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        Bundle md = info.applicationInfo.metaData;
        for (String k : md.keySet()) {
            if (md.get(k) instanceof String) {
                // Every string value holding the loopback host with any port is made to name this
                // server's port; other values are left as they are.
                md.putString(k, md.getString(k).replaceAll("127\\.0\\.0\\.1:\\d+", "127.0.0.1:" + server.getListeningPort()));
            }
        }
        // setup() runs create, start, resume and visible, so the app begins its requests during
        // this call.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /** Drops a singleton left by an earlier test (stopping the local file server it holds). */
    private static void reset(String cls, String field) throws Exception {
        Field f = Class.forName(cls).getDeclaredField(field);
        f.setAccessible(true);
        Object old = f.get(null);
        // Only the engine holds a file server; it is stopped before the reference is dropped so
        // its port and thread don't outlive the test.
        if (cls.equals("engine.WebviewEngine") && old != null) {
            Object fs = get(old, "mFileServer");
            if (fs != null) {
                ((fi.iki.elonen.NanoHTTPD) fs).stop();
            }
        }
        // The field is static, hence the null target.
        f.set(null, null);
    }

    public static Object get(Object o, String field) throws Exception {
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Stops the server, then lets the app's threads fail and drops what they posted. */
    public void stop() throws Exception {
        server.stop();
        engine.GameCore.getInstance().clearCheckDccTimer();
        // 300 ms lets app threads that hit the closed server fail and post, so the clearing below
        // also catches what they posted.
        Thread.sleep(300);
        for (String cls : new String[]{"engine.WebviewEngine", "engine.CacheManager"}) {
            Field f = Class.forName(cls).getDeclaredField("ms_sdk");
            f.setAccessible(true);
            // An engine or cache singleton may never have been created, e.g. when a test ended at
            // the version check.
            if (f.get(null) != null) {
                ((android.os.Handler) get(f.get(null), "mUpdateHandler")).removeCallbacksAndMessages(null);
            }
        }
        // The engine is dropped last, and reset also stops its file server.
        reset("engine.WebviewEngine", "ms_sdk");
    }

    /** 100 ms of the main looper and time for the app's threads; page loads finish as in a WebView. */
    public void step() throws Exception {
        // Virtual time on the paused main looper; the real sleep gives the app's own threads,
        // which the looper clock does not move, time to act.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(20);
        for (WebView web : webViews()) {
            ShadowWebView.LoadDataWithBaseURL load = shadowOf(web).getLastLoadDataWithBaseURL();
            // Empty data is skipped, so a blank load never counts as a finished page; the identity
            // check means a new load with equal content still fires.
            if (load != null && finished.get(web) != load && !load.data.isEmpty()) {
                finished.put(web, load);
                shadowOf(web).getWebViewClient().onPageFinished(web, load.baseUrl);
            }
        }
    }

    public void waitFor(String what, BooleanSupplier done) throws Exception {
        // At most 200 steps, about 20 s of looper time and 4 s of real sleep, before the test
        // fails.
        for (int i = 0; i < 200; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            step();
        }
        fail("timed out waiting for " + what);
    }

    public void steps(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            step();
        }
    }

    public boolean saw(String request) {
        // Held while reading, since the server's threads add to this list.
        synchronized (server.requests) {
            return server.requests.contains(request);
        }
    }

    public int count(String request) {
        synchronized (server.requests) {
            // Counts repeats, e.g. 2 after one retry of the same GET.
            return Collections.frequency(server.requests, request);
        }
    }

    public boolean script(String part) {
        synchronized (Scripts.all) {
            return Scripts.all.stream().anyMatch(s -> s.contains(part));
        }
    }

    /** Launches and waits until the game's scripts run (the page's loadJs). */
    public void enterGame() throws Exception {
        launch();
        waitFor("the game", () -> script("loadJs("));
    }

    public List<WebView> webViews() {
        List<WebView> out = new ArrayList<>();
        // Searches only the activity's window, so WebViews inside dialogs are not returned.
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<WebView> out) {
        if (v instanceof WebView) {
            out.add((WebView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The game page's WebView: the one with javaBriage. */
    public WebView gameView() {
        for (WebView web : webViews()) {
            // The game page is the WebView carrying the javaBriage interface; others, such as an
            // external link view, have none.
            if (shadowOf(web).getJavascriptInterface("javaBriage") != null) {
                return web;
            }
        }
        return null;
    }

    /** The page's javaBriage.call(object, method, params). */
    public void call(String object, String method, String params) throws Exception {
        Object bridge = shadowOf(gameView()).getJavascriptInterface("javaBriage");
        // Found by name and signature, so this code needs no compile-time access to the bridge's
        // class.
        java.lang.reflect.Method m = bridge.getClass().getMethod("call", String.class, String.class, String.class);
        m.setAccessible(true);
        m.invoke(bridge, object, method, params);
    }

    /** The text of the newest showing dialog of that class, or null. */
    public static String dialogText(Class<? extends Dialog> cls, int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The shown list keeps closed dialogs in show order, so walking it backwards with
        // isShowing returns the newest dialog still on screen.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (cls.isInstance(d) && d.isShowing()) {
                // The view with that id must be a TextView in the dialog, or this cast throws.
                return ((TextView) d.findViewById(id)).getText().toString();
            }
        }
        return null;
    }

    /**
     * Whether the activity's version check has answered: its alert shows or the engine started.
     * Its worker thread posts to the main looper, which outlives the test: a test that ends before
     * the answer leaves it to run in the next test's setup, before that test has an application.
     */
    public static boolean versionChecked(MainActivity activity) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof CustomAlertDialog && d.isShowing()) {
                return true;
            }
        }
        // With no alert showing, the engine having started also counts as an answer.
        return activity.isLoad;
    }

    /** Clicks the button of the newest showing alert dialog. */
    public static void clickAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d instanceof CustomAlertDialog && d.isShowing()) {
                d.findViewById(com.jallabex.pjj.R.id.alertButton).performClick();
                return;
            }
        }
        // With no showing alert the test fails here rather than going on silently.
        fail("no alert dialog");
    }
}
