// Stand-in for the Layabox Conch native engine, which is not served: the engine's settings, read
// as key=value lines from the stream the host gives (none when it gives no stream).
package eldetia.game.config;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class config {
    private static final config instance = new config();
    private final Properties mValues = new Properties();

    public static config GetInstance() {
        return instance;
    }

    public void init(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            mValues.load(stream);
            stream.close();
        } catch (IOException e) {
            Log.e("conch", "config init " + e.getMessage());
        }
    }
}
