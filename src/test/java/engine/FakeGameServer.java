/*
 * Serves a minimal game over loopback for the engine tests: HTTP answers for the config, page and
 * update files, and a WebSocket that returns the version folder name. Tests construct it with a
 * version, pass url() to startEngine and inspect paths to see what the engine asked for.
 * resetEngine() clears engine singletons before a test, and await() pumps the Robolectric main
 * looper while the engine works on other threads.
 */
package engine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import fi.iki.elonen.NanoWSD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

/**
 * A loopback game server: app.native.config names the WebSocket that answers the version folder,
 * and the update files describe a game whose one script is not in the file table.
 */
class FakeGameServer extends NanoWSD {
    /**
     * Returned as assetsid.txt and appended to filetable.bin, so tests can compare the saved
     * assets id with it.
     */
    static final String ASSETS_ID = "0123456789abcdef0123456789abcdef";
    /**
     * Every HTTP path in arrival order; copy-on-write because the server thread appends while the
     * test thread reads.
     */
    final List<String> paths = new CopyOnWriteArrayList<>();
    private final String version;

    FakeGameServer(String version) throws IOException {
        // Port 0 takes a free port on loopback only; starting here makes url() usable right after
        // construction.
        super("127.0.0.1", 0);
        this.version = version;
        start();
    }

    String url() {
        return "http://127.0.0.1:" + getListeningPort() + "/game/";
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return new WebSocket(handshake) {
            protected void onOpen() {}

            protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean remote) {}

            // Only the text "version" gets the version back; any other message gets "?".
            protected void onMessage(WebSocketFrame frame) {
                try {
                    send(frame.getTextPayload().equals("version") ? version : "?");
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            protected void onPong(WebSocketFrame pong) {}

            protected void onException(IOException e) {}
        };
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        String path = session.getUri();
        paths.add(path);
        String body = null;
        if (path.endsWith("/app.native.config")) {
            // addrWss points at this same server's /ws, so the version query comes back here.
            body = "window.conf = { addrWss: 'ws://127.0.0.1:" + getListeningPort() + "/ws', ver: 1 };";
        } else if (path.endsWith("/native_index.html")) {
            // A commented-out laya script, one live laya script and a script without the loader
            // attribute; only js/main.js should end up loaded.
            body = "<!-- <script loader=\"laya\" src=\"old.js\"></script> --><script loader=\"laya\" src=\"js/main.js\"></script><script src=\"other.js\"></script>";
        } else if (path.endsWith("/update/assetsid.txt")) {
            body = ASSETS_ID;
        } else if (path.endsWith("/update/filetable.bin")) {
            // Sixteen zero bytes then the assets id; ISO-8859-1 maps each char to one byte, so the
            // body stays byte-exact.
            body = new String(new byte[16], StandardCharsets.ISO_8859_1) + ASSETS_ID;
        } else if (path.endsWith("/update/updatelist.txt")) {
            // One entry, for js/main.js, which the file table does not list.
            body = "js/main.js,,,10\n";
        }
        // Every other path, js/main.js included, gets an empty 404.
        if (body == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
        }
        byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
        return newFixedLengthResponse(Response.Status.OK, "text/plain", new ByteArrayInputStream(bytes), bytes.length);
    }

    /** Drops the engine singletons that an earlier test may have left midway. */
    static void resetEngine() {
        // Each class keeps its singleton in a static ms_sdk field; nulling it makes getInstance
        // build a fresh one.
        for (Class<?> c : new Class<?>[]{GameCore.class, WebviewEngine.class, CacheManager.class}) {
            ReflectionHelpers.setStaticField(c, "ms_sdk", null);
        }
    }

    /** Runs the main looper until done holds, for up to 10 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds with a 20 ms sleep give the 10 s limit; each round idles the main looper so
        // posted callbacks run, and the final assert fails the test on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
