/*
 * Checks the engine's local Server and HttpClient: the server answers the loading page and
 * background from the app's game assets, and StringGet turns an error status into empty text.
 */
package engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    private static byte[] asset(Activity act, String name) throws Exception {
        try (InputStream in = act.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void localServerServesLoadingPageAndBackground() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).create().get();
        int port;
        // Opening and closing a socket on port 0 finds a free port to hand to Server.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Server server = new Server(act, port);
        try {
            assertEquals("http://127.0.0.1:" + port, server.getServerUrl());
            // native_index.html is served from the asset game/index.html, and /__webbg.jpg from
            // game/webbg.jpg as image/jpeg.
            String page = HttpClient.getInstance().StringGet(server.getServerUrl() + "/native_index.html");
            assertEquals(new String(asset(act, "game/index.html"), "UTF-8"), page);

            Response bg = HttpClient.getInstance().ResponseGet(server.getServerUrl() + "/__webbg.jpg");
            assertEquals(200, bg.code());
            assertEquals("image/jpeg", bg.header("Content-Type"));
            assertArrayEquals(asset(act, "game/webbg.jpg"), bg.body().bytes());
        } finally {
            // Stopped in finally so a failed assert still releases the port.
            server.stop();
        }
    }

    @Test
    public void stringGetGivesEmptyTextOnErrorStatus() throws Exception {
        // A JDK HttpServer on a free loopback port answers every path with 404; length -1 means no
        // response body.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        http.start();
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/game/androidversion1";
            // The 404 gives "" rather than an exception or null.
            assertEquals("", HttpClient.getInstance().StringGet(url));
        } finally {
            http.stop(0);
        }
    }
}
