/*
 * Checks that launching MainActivity under Robolectric uses the U8Application and shows the splash
 * dialog with its loading state visible. It builds the activity directly without Host, so it only
 * clears the splash singleton first. At the end it idles the main looper until the version check
 * has answered.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.jallabex.pjj.R;
import com.u8.sdk.U8Application;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void noSplashLeftOver() throws Exception {
        // The splash is a static single instance; another test class in this JVM may have left one.
        Field f = SplashDialog.class.getDeclaredField("mDialog");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void startShowsSplashDialog() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof U8Application);
        Dialog splash = null;
        // The last SplashDialog in show order is kept, closed or not; isShowing is asserted
        // separately.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof SplashDialog) {
                splash = d;
            }
        }
        assertNotNull(splash);
        assertTrue(splash.isShowing());
        // Once its logos have played, the splash shows the background and the loading bar.
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.logoView2).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.logo2).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.loadbar).getVisibility());
        // Up to 250 rounds of idling plus 20 ms of sleep, about 5 s, so the version check's post
        // lands within this test.
        for (int i = 0; i < 250 && !Host.versionChecked(activity); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
