/*
 * Guesses whether the app runs in an emulator. Seven Build fields are lowercased into one
 * space-separated string, which is searched for known substrings; the first matching table entry
 * decides the reported name.
 */
package engine;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

class CheckSimulator {

    /**
     * Marks of the known emulators in the Build fields, each paired with the name reported for it.
     */
    private static final String[][] SIMULATORS = {
            {"mumu", "mumu"}, {"netease", "mumu"}, {"nox", "nox"}, {"bluestacks", "bluestacks"},
            {"ldplayer", "ldplayer"}, {"microvirt", "memu"}, {"genymotion", "genymotion"},
            {"google_sdk", "android"}, {"sdk_gphone", "android"}, {"generic", "android"},
            {"emulator", "android"}, {"goldfish", "android"}, {"ranchu", "android"}
    };

    /**
     * Returns the emulator's name, or "" on a real device.
     */
    public static String simulatorName(Context context) {
        // Locale.ROOT keeps the lowercasing independent of the device language, so that, for
        // example, a Turkish locale cannot turn 'I' into a dotless i and miss a match.
        String fields = (Build.MANUFACTURER + " " + Build.BRAND + " " + Build.MODEL + " " + Build.PRODUCT
                + " " + Build.DEVICE + " " + Build.HARDWARE + " " + Build.FINGERPRINT).toLowerCase(Locale.ROOT);
        // Table order matters: specific marks come before generic ones such as "generic" and
        // "emulator", so a string holding both "nox" and "generic" reports "nox".
        for (String[] sim : SIMULATORS) {
            if (fields.contains(sim[0])) {
                return sim[1];
            }
        }
        return "";
    }
}
