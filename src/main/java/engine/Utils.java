/*
 * Reads a text asset from the activity's assets as UTF-8 and returns it as one string; on an
 * IOException it logs the error, reports it to Sentry and returns an empty string instead of
 * throwing.
 */
package engine;

import android.app.Activity;

import game.UtilLog;

import io.sentry.Sentry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

class Utils {
    public static String getAssetsFile(Activity activity, String filename) {
        try
        {
            InputStream is = activity.getAssets().open(filename);
            StringBuilder temp = new StringBuilder();
            BufferedReader in = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));

            String line;
            // readLine drops line terminators, so lines are joined with no separator: lines "a=1;"
            // and "b=2;" give "a=1;b=2;".
            while((line=in.readLine())!=null){
                temp.append(line);
            }

            in.close();
            return temp.toString();

        }catch(IOException ioe)
        {
            UtilLog.e("laya", "Utils getAssetsFile error1 " + ioe.getMessage());
            ioe.printStackTrace();
            Sentry.captureException(ioe);
            return "";
        }
    }
}
