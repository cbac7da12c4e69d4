// Stand-in for the Layabox Conch native engine, which is not served: the scripts the host asks
// the engine to run are kept in order, so tests and the start command can read them.
package eldetia.game.browser;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConchJNI {
    public static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

    public static void RunJS(String script) {
        Log.d("conch", "RunJS " + script);
        scripts.add(script);
    }
}
