package engine;

import android.app.Activity;

import game.UtilLog;

import io.sentry.Sentry;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response.Status;

public class Server extends NanoHTTPD {

    public Server(Activity activity, int port) throws IOException {
        super("127.0.0.1", port);
        CacheManager.getInstance().setActivity(activity);
        start();
        UtilLog.d("laya", "Running! Point your browsers to [http://127.0.0.1:" + getListeningPort() + "/]");
    }

    public String getServerUrl() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    @Override
    public Response serve(IHTTPSession session) {
        String root = session.getUri();
        if (root.contains("/favicon.ico")) {
            //请勿处理此图标，访问时会该url会发送此信息
            return newFixedLengthResponse(Status.OK, "image/x-icon", "");
        }

        int from = -1;
        Map<String, String> mp = session.getHeaders();
        if (mp.containsKey("range")) {
            String rangeStr = mp.get("range");
            if (rangeStr != null) {
                String[] oo1 = rangeStr.split("=");
                if (oo1.length > 1) {
                    String[] oo2 = oo1[1].split("-");
                    try {
                        from = Integer.parseInt(oo2[0]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        Sentry.captureException(e);
                        UtilLog.e("laya", "get range error: " + root + " " + e.getMessage());
                    }
                }
            }
        }

        CacheManager.GlobalWebResponse rt = CacheManager.getInstance().checkRes(root, from, false);

        Response response = null;
        InputStream input = rt.stream;
        if (input != null) {
            response = newFixedLengthResponse(rt.code, rt.mime, input, rt.fileLen);
        } else {
            response = newFixedLengthResponse(rt.code, rt.mime, "");
        }

        HashMap<String, String> mp2 = rt.headers;
        if (mp2 != null) {
            for (HashMap.Entry<String, String> entry : mp2.entrySet()) {
                String k = entry.getKey();
                String v = entry.getValue();
                response.addHeader(k, v);
            }
        }

        response.setGzipEncoding(false);
        return response;
    }

    public void updateDcc(String str) {
        CacheManager.getInstance().updateDcc(str);
    }
}
