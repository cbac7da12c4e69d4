/*
 * Checks that CheckSimulator.simulatorName returns an empty name under Robolectric's default build
 * and "mumu" once the build manufacturer is Netease.
 */
package engine;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class CheckSimulatorTest {

    @Test
    public void namesMuMuByItsMakerAndNothingOnAPhone() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("", CheckSimulator.simulatorName(context));
        // ShadowBuild changes Build.MANUFACTURER for this test only.
        ShadowBuild.setManufacturer("Netease");
        assertEquals("mumu", CheckSimulator.simulatorName(context));
    }
}
