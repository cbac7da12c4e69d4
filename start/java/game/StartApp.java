/*
 * main installs a security manager that turns System.exit into a SecurityException only while the
 * JUnit run is going, runs the single @Test, prints failures and exits with the result. start
 * builds MainActivity and steps up to 300 times until a loadJs script appears. It then replays
 * each line of the calls file, sending device words through device() and anything else as a bridge
 * call, with 20 steps after each. step advances the looper and calls report, which prints only
 * what is new since the last report, using counters and last-seen maps, and completes page loads.
 * An app exit found in the cause chain ends the replay early, but the run still reports and draws
 * the screen.
 */
package game;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowWebSettings;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the real Application and game.MainActivity under Robolectric, their host here,
 * with the shipped settings (the stand-in server must listen on 127.0.0.1:18080, see start/run.sh).
 * It plays the host's part that Robolectric leaves out: it finishes the WebView's page loads and
 * makes the game page's calls into javaBriage.call(object, method, params), one a line from the
 * calls file ("object method params"; # starts a comment), and what the device sends: "tap text"
 * taps a dialog's button or a link in a dialog's text, "back" the Back key, "leave" and "return"
 * the user switching to another app and back, "keyboard N" the soft keyboard opening N px tall
 * ("keyboard 0" closes it), "wait N" lets N seconds pass. The environment variable START_UA is
 * the device's WebView user agent (a Chrome/4x one starts the Layabox core). It prints every
 * script the app evaluates in the page (or hands the Layabox core), every dialog (and its text as
 * it changes), toast and activity it shows, and writes a PNG of the screen at the end. Not part of
 * `mvn test`: its name ends in no Test.
 * Usage: StartApp [callsFile] [png]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.ScriptRecorder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** WebView as Robolectric shadows it, also keeping every script evaluated in any page. */
    @Implements(WebView.class)
    public static class ScriptRecorder extends ShadowWebView {
        /**
         * Static and synchronized: scripts are added by whatever thread evaluates them and read by
         * index in report.
         */
        static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    public static void main(String[] args) {
        // The paths travel as system properties because JUnitCore builds the test class itself;
        // start() reads them with the same defaults.
        System.setProperty("start.calls", args.length > 0 ? args[0] : "start/sample-calls.txt");
        System.setProperty("start.png", args.length > 1 ? args[1] : "target/screen.png");
        // Installed before any app code runs; checkPermission allows everything, so only exit is
        // affected.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Where the app ends its process, the run goes on to print and draw the screen.
                if (Boolean.getBoolean("start.running")) {
                    throw new SecurityException("System.exit(" + status + ")");
                }
            }
        });
        // Outside the run the flag is false, so the final System.exit below goes through.
        System.setProperty("start.running", "true");
        Result result = JUnitCore.runClasses(StartApp.class);
        System.setProperty("start.running", "false");
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private ActivityController<MainActivity> controller;
    private Activity activity;
    private int screenHeight;
    /**
     * Indices into append-only lists, so each report prints only the entries added since the
     * previous one.
     */
    private int scriptsSeen = 0;
    /**
     * Last text printed per dialog; a dialog prints again only when its text, or its closed state,
     * changes.
     */
    private final Map<Dialog, String> dialogTexts = new HashMap<>();
    /**
     * Last load reported per WebView, compared by identity, so onPageFinished fires once per load.
     */
    private final Map<WebView, Object> pagesFinished = new HashMap<>();
    private int toastsSeen = 0;
    private int conchSeen = 0;
    /**
     * Set by report when a script with loadJs( appears; it ends the startup loop early.
     */
    private boolean inGame = false;

    private static void say(String s) {
        System.out.println(s);
    }

    @Test
    public void start() throws Throwable {
        // Read before anything starts, so a missing calls file fails the run before the app
        // launches.
        List<String> calls = Files.readAllLines(new File(System.getProperty("start.calls", "start/sample-calls.txt")).toPath(), StandardCharsets.UTF_8);
        try {
            say("[host] application " + RuntimeEnvironment.getApplication().getClass().getName());
            if (System.getenv("START_UA") != null) {
                // Set before the activity exists, so the app's WebViews get it as the default user
                // agent.
                ShadowWebSettings.setDefaultUserAgent(System.getenv("START_UA"));
            }
            // The full height is kept so "keyboard N" can shrink the display from it and "keyboard
            // 0" can restore it.
            screenHeight = ShadowDisplay.getDefaultDisplay().getHeight();
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            say("[host] activity shown " + activity.getComponentName().getClassName());
            // At most 300 steps, about 30 s of looper time, waiting for the game page.
            for (int i = 0; i < 300 && !inGame; i++) {
                step();
            }
            say(inGame ? "[host] the game page runs" : "[host] no game page ran loadJs (the Layabox core runs none); making the calls anyway");
            steps(20);
            for (String line : calls) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // Split into at most three parts so the params may contain spaces, e.g. "a b [1,
                // 2]" gives a, b and "[1, 2]".
                String[] p = line.split("\\s+", 3);
                if (device(p)) {
                    steps(20);
                    continue;
                }
                say("[page] javaBriage.call(" + p[0] + ", " + p[1] + ", " + (p.length > 2 ? p[2] : "") + ")");
                // A call without params sends an empty JSON array.
                call(p[0], p[1], p.length > 2 ? p[2] : "[]");
                steps(20);
            }
        } catch (Throwable t) {
            Throwable e = t;
            // The exit exception may arrive wrapped, e.g. in the InvocationTargetException of the
            // reflective call, so the cause chain is searched; anything else is rethrown.
            while (e != null && !(e instanceof SecurityException && String.valueOf(e.getMessage()).startsWith("System.exit("))) {
                e = e.getCause();
            }
            if (e == null) {
                throw t;
            }
            say("[host] the app ended its process: " + e.getMessage());
        }
        // Reached both after the last line and after an app exit, so the final state is printed
        // and drawn in both cases.
        report();
        screenshot(new File(System.getProperty("start.png", "target/screen.png")));
    }

    /** What the device sends for a line, or false when the line is a page's call. */
    private boolean device(String[] p) throws Exception {
        // The rest of the line joined with one space, e.g. "tap Try again" gives "Try again";
        // empty for a one-word line.
        String arg = p.length > 1 ? p[1] + (p.length > 2 ? " " + p[2] : "") : "";
        switch (p[0]) {
            case "tap":
                say("[user] tap " + arg);
                tap(arg);
                return true;
            case "back":
                say("[user] back key");
                // Down, then up, like a real key press, since handlers may act on either event.
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                return true;
            case "leave":
                say("[user] switches to another app");
                // Pause, then stop: the order Android uses when another app comes to the front.
                controller.pause().stop();
                return true;
            case "return":
                say("[user] comes back to the app");
                // Restart, start, resume: the order for returning to a stopped activity.
                controller.restart().start().resume();
                return true;
            case "keyboard":
                // A non-number here throws and ends the run.
                int height = Integer.parseInt(arg);
                say(height > 0 ? "[user] the soft keyboard opens, " + height + " px" : "[user] the soft keyboard closes");
                // The app sees the keyboard as a display shorter by its height after the relayout;
                // 0 gives back the full height.
                shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(screenHeight - height);
                activity.getWindow().getDecorView().requestLayout();
                return true;
            case "wait":
                say("[user] waits " + arg + " s");
                // Ten rounds per second, each 100 ms of looper time plus 30 + 70 ms of real sleep,
                // so looper and wall time both advance about N seconds.
                for (int i = 0; i < Integer.parseInt(arg) * 10; i++) {
                    step();
                    Thread.sleep(70);
                }
                return true;
            default:
                return false;
        }
    }

    private void steps(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            step();
        }
    }

    /** 100 ms of the main looper, time for the app's threads, then what the app did. */
    private void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Real sleep for the app's threads, which the looper's virtual time does not move.
        Thread.sleep(30);
        report();
    }

    private void report() {
        // Reads by index, so scripts added while printing are picked up in the same loop.
        while (scriptsSeen < ScriptRecorder.scripts.size()) {
            String s = ScriptRecorder.scripts.get(scriptsSeen++);
            say("[js] " + s);
            if (s.contains("loadJs(")) {
                inGame = true;
            }
        }
        // The same incremental scan for the scripts that ConchJNI keeps.
        while (conchSeen < eldetia.game.browser.ConchJNI.scripts.size()) {
            say("[conch js] " + eldetia.game.browser.ConchJNI.scripts.get(conchSeen++));
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // A dialog no longer showing prints once as (closed); it prints again only if it shows
            // again.
            String text = d.isShowing() ? texts(d.getWindow().getDecorView()) : "(closed)";
            if (!text.equals(dialogTexts.get(d))) {
                say("[dialog] " + d.getClass().getSimpleName() + ": " + text);
                dialogTexts.put(d, text);
            }
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        while (toastsSeen < toasts.size()) {
            say("[toast] " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            toastsSeen++;
        }
        Intent intent;
        // getNextStartedActivity consumes each intent, so each one is printed once.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            say("[activity] " + intent);
        }
        for (WebView web : webViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
            ShadowWebView.LoadDataWithBaseURL load = shadowOf(web).getLastLoadDataWithBaseURL();
            // Either the last loadDataWithBaseURL or the last loadUrl counts as the page, and a
            // data load takes precedence.
            Object last = load != null ? load : shadowOf(web).getLastLoadedUrl();
            // WebViews with JavaScript off are skipped, such as the external link view after it
            // has been closed.
            if (last != null && pagesFinished.get(web) != last && web.getSettings().getJavaScriptEnabled()) {
                pagesFinished.put(web, last);
                String url = load != null ? load.baseUrl : shadowOf(web).getLastLoadedUrl();
                // An empty data load is recorded but not finished, so it is not looked at again in
                // the next step.
                if (load != null && load.data.isEmpty()) {
                    continue;
                }
                say("[host] page finished loading " + url);
                shadowOf(web).getWebViewClient().onPageFinished(web, url);
            }
        }
    }

    private static List<WebView> webViews(View v, List<WebView> out) {
        if (v instanceof WebView) {
            out.add((WebView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                webViews(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    private static String texts(View v) {
        // Hidden views and their children add nothing, so only visible text is printed.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            // Each TextView's text goes in brackets so neighbouring texts stay apart in the
            // printed line.
            return "[" + ((TextView) v).getText() + "]";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** The page's call: javaBriage is the object the app added to its game WebView. */
    private void call(String object, String method, String params) throws Exception {
        // The first WebView with the interface gets the call; when none has one, only a note is
        // printed and the run goes on.
        for (WebView web : webViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
            Object bridge = shadowOf(web).getJavascriptInterface("javaBriage");
            if (bridge != null) {
                Method m = bridge.getClass().getMethod("call", String.class, String.class, String.class);
                m.setAccessible(true);
                m.invoke(bridge, object, method, params);
                return;
            }
        }
        say("[host] no page with javaBriage to call");
    }

    /** The user's tap on the button, or the link in a text, with that text in a showing dialog. */
    private static void tap(String text) {
        // Dialogs are searched in show order, and the first showing one with a match is tapped.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && tap(d.getWindow().getDecorView(), text)) {
                return;
            }
        }
        say("[host] no button " + text);
    }

    private static boolean tap(View v, String text) {
        // A clickable TextView whose whole text equals the words is clicked, and performClick's
        // result decides whether the search stops.
        if (v instanceof TextView && v.isClickable() && text.contentEquals(((TextView) v).getText())) {
            return v.performClick();
        }
        // Otherwise a link matches by the exact text its span covers, so a tap can hit part of a
        // longer text.
        if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned) {
            Spanned spanned = (Spanned) ((TextView) v).getText();
            for (ClickableSpan link : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
                if (text.contentEquals(spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)))) {
                    link.onClick(v);
                    return true;
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (tap(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void screenshot(File png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // At least 1x1, since createBitmap rejects a zero size when the view was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                View dv = d.getWindow().getDecorView();
                canvas.save();
                // Each showing dialog is drawn centred over the activity, e.g. a 600x400 dialog on
                // a 1080x1920 screen starts at 240,760.
                canvas.translate((bitmap.getWidth() - dv.getWidth()) / 2f, (bitmap.getHeight() - dv.getHeight()) / 2f);
                dv.draw(canvas);
                canvas.restore();
            }
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Quality 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("[host] screen written to " + png.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
