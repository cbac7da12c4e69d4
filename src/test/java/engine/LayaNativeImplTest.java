/*
 * Runs the native engine path end to end against FakeGameServer: the Chrome 49 agent makes
 * GameCore pick the native core, the WebSocket answers the version v1, the update files are
 * fetched under that folder, and the engine starts with a local page URL and extra-parameter JSON
 * built from startEngine's arguments.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import eldetia.game.conch.LayaConch5;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebSettings;

@RunWith(RobolectricTestRunner.class)
public class LayaNativeImplTest {

    @Test
    public void versionFromSocketThenCacheUpdateThenIntoGameWithEngineView() throws Exception {
        FakeGameServer server = new FakeGameServer("v1");
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 7) Chrome/49.0.2623.105 Mobile");
        // Clears singletons an earlier test may have left, before setEngine builds new ones.
        FakeGameServer.resetEngine();
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        GameCore.setEngine(act, "1");
        CoreInterface core = GameCore.getInstance();
        core.initUI(act);
        core.init(act);
        // Server base URL, the sdk name, notch height 80, and the values 7 and 2 that come back as
        // package and clientType.
        core.startEngine(server.url(), "u8sdk", 80, new int[]{7, 2});

        LayaConch5 conch = (LayaConch5) LayaEngine.getInstance().mLayaGameEngine;
        // The game URL is set only after the version and update steps finish, so waiting on it
        // covers the whole startup.
        FakeGameServer.await(() -> !conch.getGameUrl().isEmpty());
        // The folder v1 in this path is the WebSocket's answer.
        assertTrue(server.paths.contains("/game/v1/update/filetable.bin"));
        assertEquals(FakeGameServer.ASSETS_ID, new String(Files.readAllBytes(new File(act.getFilesDir(), "assetsid.txt").toPath())));
        assertTrue(conch.getGameUrl().matches("http://127\\.0\\.0\\.1:\\d+/laya_native_index\\.html"));
        JSONObject ext = new JSONObject(conch.getParamExt());
        assertEquals(80, ext.getInt("notchHeight"));
        assertEquals(1, ext.getInt("u8sdk"));
        assertEquals(7, ext.getInt("package"));
        assertEquals(2, ext.getInt("clientType"));
        // versionTag is not an argument; ly is the value this path sets.
        assertEquals("ly", ext.getString("versionTag"));
        ViewGroup content = act.findViewById(android.R.id.content);
        // The engine's layout becomes the first child of the activity content.
        assertSame(conch.getAbsLayout(), content.getChildAt(0));
    }
}
