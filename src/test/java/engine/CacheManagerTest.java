/*
 * Drives the app through Host against a GameServer serving the stub folder stubs/server/game/v1,
 * and checks how the engine's cache downloads, verifies, stores and serves game files. Each test
 * builds its own Host, and stop() ends it afterwards. cached() predicts where a file lands in the
 * app's files dir, so tests can compare or damage cached copies directly. local() opens
 * connections to the local server the game page was loaded from. The dcc test works on its own
 * copy of the stub folder so it can change and hide files mid-test.
 */
package engine;

import com.jallabex.pjj.R;

import game.CustomAlertDialog;
import game.Host;
import game.SplashDialog;

import gameserver.GameServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Scripts.class)
public class CacheManagerTest {
    /**
     * Expected file contents and checksums are read from this stub folder, relative to the working
     * directory.
     */
    private static final File V1 = new File("stubs/server/game/v1");
    /**
     * Fresh per test; the dcc test builds a server folder here that it can modify.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Host host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /** Where the cache keeps a file: the CRC32 of its path, then its checksum. */
    private File cached(String path) throws Exception {
        // The name's first half is the CRC32 of the path string exactly as given, leading slash
        // included, as eight lowercase hex digits.
        CRC32 crc = new CRC32();
        crc.update(path.getBytes());
        StringBuilder sum = new StringBuilder();
        byte[] c = GameServer.checksum(Files.readAllBytes(new File(V1, path).toPath()));
        // Only the first four checksum bytes are used, written last to first: bytes 0a 1b 2c 3d
        // give "3d2c1b0a".
        for (int i = 3; i >= 0; i--) {
            sum.append(String.format("%02x", c[i]));
        }
        // The result is files/game/<crc>-<sum>; existence is not checked, so tests also use it to
        // assert that a file was not cached.
        return new File(host.activity.getFilesDir(), "game/" + String.format("%08x", crc.getValue()) + "-" + sum);
    }

    /**
     * Targets the local server behind the game page: the base URL of the WebView's last
     * loadDataWithBaseURL, with /native_index.html swapped for path; a non-null range becomes the
     * Range header.
     */
    private HttpURLConnection local(String path, String range) throws Exception {
        String base = org.robolectric.Shadows.shadowOf(host.gameView()).getLastLoadDataWithBaseURL().baseUrl;
        HttpURLConnection c = (HttpURLConnection) new URL(base.replace("/native_index.html", path)).openConnection();
        if (range != null) {
            c.setRequestProperty("Range", range);
        }
        return c;
    }

    @Test
    public void resourcesAreDownloadedCheckedAndCachedThenTheGameStarts() throws Exception {
        // First launch with an empty cache, so the update files and every listed resource must
        // come from the server.
        host = new Host();
        host.enterGame();
        for (String f : new String[]{"assetsid.txt", "filetable.bin", "updatelist.txt"}) {
            assertTrue(f, host.saw("GET /game/v1/update/" + f));
        }
        for (String f : new String[]{"/js/main.js", "/js/laya.core.js", "/res/config.json"}) {
            assertTrue(f, host.saw("GET /game/v1" + f));
            assertArrayEquals(Files.readAllBytes(new File(V1, f).toPath()), Files.readAllBytes(cached(f).toPath()));
        }
        // The file table and assets id are saved beside the cache so a later launch can compare
        // against them.
        assertArrayEquals(GameServer.fileTable(V1), Files.readAllBytes(new File(host.activity.getFilesDir(), "filetable.bin").toPath()));
        assertEquals(GameServer.assetsId(V1), new String(Files.readAllBytes(new File(host.activity.getFilesDir(), "assetsid.txt").toPath())));
        // After two Host steps the splash tip is expected to show its 90% loading text.
        host.steps(2);
        assertEquals("正在加载更新（不消耗流量）(90%)", Host.dialogText(SplashDialog.class, R.id.tipsView));

        // Started again, the app takes the files from its cache, but downloads a damaged copy anew.
        Files.write(cached("/js/laya.core.js").toPath(), "damaged();".getBytes());
        // Clearing the log lets the second launch's requests be checked on their own.
        host.server.requests.clear();
        host.enterGame();
        // The assets id is asked again but matches, so the file table is not refetched and the
        // intact main.js comes from cache; the damaged laya.core.js fails its check, is downloaded
        // again and overwrites the bad entry.
        assertTrue(host.saw("GET /game/v1/update/assetsid.txt"));
        assertFalse(host.saw("GET /game/v1/update/filetable.bin"));
        assertFalse(host.saw("GET /game/v1/js/main.js"));
        assertTrue(host.saw("GET /game/v1/js/laya.core.js"));
        assertArrayEquals(Files.readAllBytes(new File(V1, "js/laya.core.js").toPath()), Files.readAllBytes(cached("/js/laya.core.js").toPath()));
    }

    @Test
    public void anUpdateListWithCrLfLineEndsStillStartsTheGame() throws Exception {
        // The update list is served with CRLF line ends; the game must still parse it, cache
        // main.js and request the list only once.
        host = new Host(Host.answering("/update/updatelist.txt", "text/plain", GameServer.updateList(V1).replace("\n", "\r\n")));
        host.enterGame();
        assertTrue(cached("/js/main.js").exists());
        assertEquals(1, host.count("GET /game/v1/update/updatelist.txt"));
    }

    @Test
    public void aDownloadFailingItsChecksumIsDroppedAndTheGameReloads() throws Exception {
        // main.js is answered with content that cannot match its checksum.
        host = new Host(Host.answering("/js/main.js", "text/javascript", "corrupt();"));
        host.launch();
        // A second assetsid.txt request marks the reload after the failed check.
        host.waitFor("the reload", () -> host.count("GET /game/v1/update/assetsid.txt") >= 2);
        // The bad download is never cached while the other files are, and no script loading
        // starts.
        assertFalse(cached("/js/main.js").exists());
        assertTrue(cached("/js/laya.core.js").exists());
        assertFalse(host.script("loadJs("));
    }

    @Test
    public void theLocalServerServesCachedFilesRangesAndTheFont() throws Exception {
        host = new Host();
        host.enterGame();
        byte[] main = Files.readAllBytes(new File(V1, "js/main.js").toPath());
        // Cleared so the check below shows the cached main.js was served without asking the remote
        // server.
        host.server.requests.clear();
        HttpURLConnection c = local("/js/main.js", null);
        assertEquals(200, c.getResponseCode());
        assertEquals("text/javascript", c.getContentType());
        assertEquals("bytes", c.getHeaderField("Accept-Ranges"));
        assertArrayEquals(main, c.getInputStream().readAllBytes());
        // Open-ended range from byte 10: for a 100-byte file the answer is 206 with Content-Range
        // bytes 10-99/100 and bytes 10 to 99 as body.
        c = local("/js/main.js", "bytes=10-");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 10-" + (main.length - 1) + "/" + main.length, c.getHeaderField("Content-Range"));
        assertArrayEquals(java.util.Arrays.copyOfRange(main, 10, main.length), c.getInputStream().readAllBytes());
        assertFalse(host.saw("GET /game/v1/js/main.js"));
        // The font comes from the app's asset font/layabox.ttf, not from the server.
        c = local("/layabox.ttf", null);
        assertEquals("font/ttf", c.getContentType());
        assertArrayEquals(host.activity.getAssets().open("font/layabox.ttf").readAllBytes(), c.getInputStream().readAllBytes());
        // A file in neither the cache nor the assets is fetched from the remote server and its 404
        // passed on.
        assertEquals(404, local("/js/none.js", null).getResponseCode());
        assertTrue(host.saw("GET /game/v1/js/none.js"));
    }

    @Test
    public void dccVersionCheckOkUpdateAndRetry() throws Exception {
        File dir = tmp.newFolder("game");
        File v1 = new File(dir, "v1");
        for (String f : new String[]{"native_index.html", "js/main.js", "js/laya.core.js", "js/debug.js", "res/config.json"}) {
            new File(v1, f).getParentFile().mkdirs();
            Files.copy(new File(V1, f).toPath(), new File(v1, f).toPath());
        }
        host = new Host(new GameServer(0, dir, ""));
        host.enterGame();
        // ok: nothing happens, and a new check may start.
        GameCore.getInstance().checkDccVersion();
        host.waitFor("ok", () -> host.count("GET /game/v1/update/assetsid.txt") == 2);
        host.steps(3);
        GameCore.getInstance().checkDccVersion();
        // A third request shows that a finished ok check lets a new one start; one
        // app.native.config fetch proves no reload happened.
        host.waitFor("ok again", () -> host.count("GET /game/v1/update/assetsid.txt") == 3);
        host.steps(3);
        assertEquals(1, host.count("GET /game/app.native.config"));
        // update: the game reloads.
        Files.write(new File(v1, "js/main.js").toPath(), "changed();".getBytes());
        GameCore.getInstance().checkDccVersion();
        host.waitFor("the reload", () -> host.count("GET /game/app.native.config") == 2);
        host.waitFor("the game", () -> host.count("GET /game/v1/js/main.js") == 2);
        assertNull(Host.dialogText(CustomAlertDialog.class, R.id.textView));
        // retry: the check stays open, so another one sends nothing.
        host.steps(10);
        // With v1 renamed, every request for the version folder fails.
        assertTrue(v1.renameTo(new File(dir, "v0")));
        int asked = host.count("GET /game/v1/update/assetsid.txt");
        // The failed check sends one assetsid.txt request; a further check while it stays open
        // sends none, and no reload follows.
        GameCore.getInstance().checkDccVersion();
        host.waitFor("the failed check", () -> host.count("GET /game/v1/update/assetsid.txt") == asked + 1);
        host.steps(5);
        GameCore.getInstance().checkDccVersion();
        host.steps(5);
        assertEquals(2, host.count("GET /game/app.native.config"));
        assertEquals(asked + 1, host.count("GET /game/v1/update/assetsid.txt"));
    }
}
