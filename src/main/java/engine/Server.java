/*
 * Serves game files to the engine from a loopback HTTP server built on NanoHTTPD, answering every
 * request from CacheManager. The constructor binds the port and starts listening, and throws
 * IOException when it can't, which LayaEngine uses to move on to the next port. serve turns the
 * URI and any Range start into a CacheManager lookup, then copies the returned status, MIME type,
 * stream and headers into the response.
 */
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
        // start() binds the port, so a busy port fails here and the constructor throws.
        start();
        UtilLog.d("laya", "Running! Point your browsers to [http://127.0.0.1:" + getListeningPort() + "/]");
    }

    public String getServerUrl() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        if (uri.contains("/favicon.ico")) {
            //请勿处理此图标，访问时会该url会发送此信息
            return newFixedLengthResponse(Status.OK, "image/x-icon", "");
        }

        int from = -1;
        Map<String, String> headers = session.getHeaders();
        // Example: bytes=100-199 gives from 100. A suffix form such as bytes=-500 has an empty
        // start, fails to parse and leaves from at -1, the value used when there is no range.
        if (headers.containsKey("range")) {
            String rangeStr = headers.get("range");
            if (rangeStr != null) {
                String[] parts = rangeStr.split("=");
                if (parts.length > 1) {
                    String[] bounds = parts[1].split("-");
                    try {
                        from = Integer.parseInt(bounds[0]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        Sentry.captureException(e);
                        UtilLog.e("laya", "get range error: " + uri + " " + e.getMessage());
                    }
                }
            }
        }

        CacheManager.GlobalWebResponse rt = CacheManager.getInstance().checkRes(uri, from, false);

        Response response = null;
        InputStream input = rt.stream;
        if (input != null) {
            // With a stream, the length CacheManager reports becomes the fixed content length.
            // Without one, an empty body is sent with the same status and MIME type.
            response = newFixedLengthResponse(rt.code, rt.mime, input, rt.fileLen);
        } else {
            response = newFixedLengthResponse(rt.code, rt.mime, "");
        }

        if (rt.headers != null) {
            for (HashMap.Entry<String, String> entry : rt.headers.entrySet()) {
                response.addHeader(entry.getKey(), entry.getValue());
            }
        }

        // Responses are never gzip-encoded, whatever the client accepts.
        response.setGzipEncoding(false);
        return response;
    }

    public void updateDcc(String gameUrl) {
        CacheManager.getInstance().updateDcc(gameUrl);
    }
}
