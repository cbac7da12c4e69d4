/*
 * Checks GlobalLayoutListener's keyboard detection: lowering the default display's height below
 * the root view's height simulates the frame a keyboard leaves, and onGlobalLayout reports to the
 * callback only when the state changes.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class GlobalLayoutListenerTest {

    @Test
    public void smallBottomGapIsNoKeyboardAndOnlyChangesAreReported() {
        View view = Robolectric.buildActivity(android.app.Activity.class).setup().get().getWindow().getDecorView();
        int rootHeight = view.getHeight();
        List<String> heard = new ArrayList<>();
        GlobalLayoutListener listener = new GlobalLayoutListener(view, (shown, height, y, screen) -> heard.add(shown + " " + height));
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // A 40 px gap counts as no keyboard and, matching the starting state, is not reported.
        display.setHeight(rootHeight - 40);
        listener.onGlobalLayout();
        display.setHeight(rootHeight - 200);
        listener.onGlobalLayout();
        // A repeat with the same 200 px gap is not reported again.
        listener.onGlobalLayout();
        assertEquals(List.of("true 200"), heard);
    }
}
