// Stand-in for the Layabox Conch native engine, which is not served: the callbacks the host sends
// to the game script are kept in order, as {funName, returnJson, callBackId}.
package eldetia.game.browser;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExportJavaFunction {
    public static final List<String[]> callbacks = Collections.synchronizedList(new ArrayList<>());

    public static void CallBackToJS(String funName, String returnJsonStr, String callBackId) {
        Log.d("conch", "CallBackToJS " + funName + " " + returnJsonStr + " " + callBackId);
        callbacks.add(new String[]{funName, returnJsonStr, callBackId});
    }
}
