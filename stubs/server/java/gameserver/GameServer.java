/*
 * Stand-in for the game's server and the analytics collectors, for runs and tests on this machine
 * (not the real service). Under /game/ and /check/ it serves the version line
 * (androidversion&lt;channel&gt; answers "min,max[,apkUrl]"), app.native.config with addrWss, the
 * files of the newest version folder of a game files folder (with ranges) and, computed from them,
 * update/assetsid.txt, update/filetable.bin and update/updatelist.txt in the format that
 * engine.CacheManager reads. Its WebSocket (/ws) answers the version folder when asked "version".
 * It takes ThinkingData events (/td/sync), NiuData uploads (/niudata/upload, decrypted with the
 * xnplus.key setting) and Sentry crash reports (/api/<project>/envelope/, gzip or plain), and prints
 * everything it receives: a line per Sentry event, its exception or message.
 * Usage: GameServer [port (18080)] [gameFilesDir (stubs/server/game)]
 */
package gameserver;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class GameServer extends NanoWSD {
    /** The version line; null answers 404, as a failed request. */
    public volatile String versionLine = "1.0.0,1.9.9";
    /** Requests seen, "METHOD path", for tests. */
    public final List<String> requests = new ArrayList<>();
    private final File gameDir;
    private final String key;

    public GameServer(int port, File gameDir, String key) {
        super("127.0.0.1", port);
        this.gameDir = gameDir;
        this.key = key;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/server/game");
        GameServer server = new GameServer(port, dir, readKey(new File("src/main/AndroidManifest.xml")));
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("[server] listening on http://127.0.0.1:" + port + "/ serving " + dir.getAbsolutePath());
        try {
            Thread.currentThread().join();
        } catch (InterruptedException ignored) {
        }
    }

    /** The xnplus.key meta-data of the app's manifest, or "" when there is none. */
    public static String readKey(File manifest) {
        try {
            String xml = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("android:name=\"xnplus\\.key\"\\s+android:value=\"([^\"]*)\"").matcher(xml);
            return m.find() ? m.group(1) : "";
        } catch (IOException e) {
            return "";
        }
    }

    private void log(String line) {
        System.out.println("[server] " + line);
    }

    @Override
    protected boolean useGzipWhenAccepted(Response r) {
        return false;
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        log("WebSocket open " + handshake.getUri());
        return new WebSocket(handshake) {
            @Override
            protected void onOpen() {
            }

            @Override
            protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean byRemote) {
                log("WebSocket closed");
            }

            @Override
            protected void onMessage(WebSocketFrame message) {
                String text = message.getTextPayload();
                log("WebSocket received " + text);
                try {
                    if ("version".equals(text)) {
                        send(currentFolder());
                    }
                } catch (IOException e) {
                    log("WebSocket send failed " + e);
                }
            }

            @Override
            protected void onPong(WebSocketFrame pong) {
            }

            @Override
            protected void onException(IOException exception) {
            }
        };
    }

    /** The folder answered over the WebSocket: the newest in the game files folder. */
    public String currentFolder() {
        String[] names = gameDir.list((d, n) -> new File(d, n).isDirectory());
        if (names == null || names.length == 0) {
            return "";
        }
        Arrays.sort(names);
        return names[names.length - 1];
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        String uri = session.getUri();
        String method = session.getMethod().name();
        synchronized (requests) {
            requests.add(method + " " + uri);
        }
        try {
            if (session.getMethod() == Method.POST) {
                byte[] body = readBody(session);
                if ("gzip".equals(session.getHeaders().get("content-encoding"))) {
                    body = new GZIPInputStream(new java.io.ByteArrayInputStream(body)).readAllBytes();
                }
                return post(uri, body);
            }
            log(method + " " + uri + (session.getHeaders().containsKey("range") ? " range " + session.getHeaders().get("range") : ""));
            String rest = null;
            for (String prefix : new String[]{"/game/", "/check/"}) {
                if (uri.startsWith(prefix)) {
                    rest = uri.substring(prefix.length());
                }
            }
            if (rest == null) {
                return notFound();
            }
            if (rest.startsWith("androidversion")) {
                String line = versionLine;
                return line == null ? notFound() : newFixedLengthResponse(Response.Status.OK, "text/plain", line);
            }
            if (rest.equals("app.native.config")) {
                return newFixedLengthResponse(Response.Status.OK, "text/plain",
                        "var config = {\n    addrWss: \"ws://127.0.0.1:" + getListeningPort() + "/ws\",\n};\n");
            }
            int slash = rest.indexOf('/');
            if (slash <= 0 || !new File(gameDir, rest.substring(0, slash)).isDirectory()) {
                return notFound();
            }
            File root = new File(gameDir, rest.substring(0, slash));
            rest = rest.substring(slash + 1);
            switch (rest) {
                case "update/assetsid.txt":
                    return newFixedLengthResponse(Response.Status.OK, "text/plain", assetsId(root));
                case "update/filetable.bin":
                    return bytes(session, "application/octet-stream", fileTable(root));
                case "update/updatelist.txt":
                    return newFixedLengthResponse(Response.Status.OK, "text/plain", updateList(root));
            }
            File file = new File(root, rest);
            if (rest.contains("..") || !file.isFile()) {
                return notFound();
            }
            return bytes(session, rest.endsWith(".html") ? "text/html" : rest.endsWith(".js") ? "text/javascript" : "application/octet-stream",
                    Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            log("error " + e);
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.toString());
        }
    }

    private static Response notFound() {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
    }

    /** The whole file, or from the first byte of "Range: bytes=a-[b]" with 206. */
    private static Response bytes(IHTTPSession session, String mime, byte[] data) {
        String range = session.getHeaders().get("range");
        int from = 0;
        int to = data.length - 1;
        if (range != null && range.startsWith("bytes=")) {
            String[] ab = range.substring(6).split("-", -1);
            from = Integer.parseInt(ab[0].trim());
            if (ab.length > 1 && !ab[1].trim().isEmpty()) {
                to = Math.min(to, Integer.parseInt(ab[1].trim()));
            }
            if (from > to) {
                Response r = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, mime, "");
                r.addHeader("Content-Range", "bytes */" + data.length);
                return r;
            }
        }
        byte[] part = Arrays.copyOfRange(data, from, to + 1);
        Response r = newFixedLengthResponse(range == null ? Response.Status.OK : Response.Status.PARTIAL_CONTENT, mime,
                new java.io.ByteArrayInputStream(part), part.length);
        r.addHeader("Accept-Ranges", "bytes");
        if (range != null) {
            r.addHeader("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        return r;
    }

    /** The game's files of one version folder, as "/"-separated paths, without update/ and native_index.html. */
    static List<String> gameFiles(File root) {
        List<String> out = new ArrayList<>();
        collect(root, "", out);
        out.removeIf(p -> p.startsWith("update/") || p.equals("native_index.html"));
        out.sort(null);
        return out;
    }

    private static void collect(File dir, String prefix, List<String> out) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                collect(f, prefix + f.getName() + "/", out);
            } else {
                out.add(prefix + f.getName());
            }
        }
    }

    /** CacheManager's file checksum: bytes XOR-folded into 8, the tail into the first, then 8 into 4. */
    public static byte[] checksum(byte[] bs) {
        byte[] crcs = new byte[8];
        int whole = bs.length - bs.length % 8;
        for (int i = 0; i < bs.length; i++) {
            int slot = i < whole ? i % 8 : 0;
            crcs[slot] ^= bs[i];
        }
        byte[] out = {(byte) (crcs[0] ^ crcs[4]), (byte) (crcs[1] ^ crcs[5]), (byte) (crcs[2] ^ crcs[6]), (byte) (crcs[3] ^ crcs[7])};
        if (out[0] == 0 && out[1] == 0 && out[2] == 0 && out[3] == 0) {
            out[0] = 1;
        }
        return out;
    }

    /** The CRC32 of "/path", little-endian, as CacheManager looks files up. */
    private static byte[] pathKey(String path) {
        CRC32 crc = new CRC32();
        crc.update(("/" + path).getBytes(StandardCharsets.UTF_8));
        long v = crc.getValue();
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private static byte[] entries(File root) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String path : gameFiles(root)) {
            out.write(pathKey(path));
            out.write(checksum(Files.readAllBytes(new File(root, path).toPath())));
        }
        return out.toByteArray();
    }

    /** 32 hex digits naming this set of files: the MD5 of the file table's entries. */
    public static String assetsId(File root) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(entries(root))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** 16 header bytes, the 32-byte assetsid, then 8 bytes a file: path key and checksum. */
    public static byte[] fileTable(File root) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(Arrays.copyOf("filetable".getBytes(StandardCharsets.US_ASCII), 16));
        out.write(assetsId(root).getBytes(StandardCharsets.US_ASCII));
        out.write(entries(root));
        return out.toByteArray();
    }

    /** One "path,,,length" line a file. */
    public static String updateList(File root) {
        StringBuilder sb = new StringBuilder();
        for (String path : gameFiles(root)) {
            sb.append(path).append(",,,").append(new File(root, path).length()).append('\n');
        }
        return sb.toString();
    }

    private static byte[] readBody(IHTTPSession session) throws IOException {
        String len = session.getHeaders().get("content-length");
        int n = len == null ? 0 : Integer.parseInt(len.trim());
        byte[] body = new byte[n];
        InputStream in = session.getInputStream();
        int off = 0;
        while (off < n) {
            int r = in.read(body, off, n - off);
            if (r < 0) {
                break;
            }
            off += r;
        }
        return body;
    }

    private Response post(String uri, byte[] body) {
        String text;
        String reply;
        if (uri.startsWith("/td/")) {
            text = new String(body, StandardCharsets.UTF_8);
            reply = "{\"code\":0}";
        } else if (uri.startsWith("/niudata/")) {
            text = decrypt(body);
            reply = "{\"code\":0,\"msg\":\"success\"}";
        } else if (uri.matches("/api/[^/]+/envelope/")) {
            // Any envelope posted to this path is taken without a key check, whereas Sentry's own
            // endpoint refuses envelopes that lack a valid project key.
            sentry(body);
            return newFixedLengthResponse(Response.Status.OK, "application/json", "{}");
        } else {
            return notFound();
        }
        log("POST " + uri + " " + text);
        return newFixedLengthResponse(Response.Status.OK, "application/json", reply);
    }

    /**
     * A Sentry envelope: a header line, then items, each a header line and a payload of its
     * "length" bytes (or up to the line's end). Prints each event item's exception or message.
     */
    private void sentry(byte[] body) {
        int pos = lineEnd(body, 0) + 1;
        while (pos < body.length) {
            int end = lineEnd(body, pos);
            if (end == pos) {
                pos++;
                continue;
            }
            JsonObject item = JsonParser.parseString(new String(body, pos, end - pos, StandardCharsets.UTF_8)).getAsJsonObject();
            pos = end + 1;
            int length = item.has("length") ? item.get("length").getAsInt() : lineEnd(body, pos) - pos;
            if ("event".equals(item.get("type").getAsString())) {
                JsonObject event = JsonParser.parseString(new String(body, pos, length, StandardCharsets.UTF_8)).getAsJsonObject();
                String line = "(no exception or message)";
                if (event.has("exception")) {
                    // The values run from the oldest cause to the exception that was reported.
                    JsonArray values = event.getAsJsonObject("exception").getAsJsonArray("values");
                    JsonObject e = values.get(values.size() - 1).getAsJsonObject();
                    line = e.get("type").getAsString() + ": " + (e.has("value") ? e.get("value").getAsString() : "");
                } else if (event.has("message")) {
                    JsonElement m = event.get("message");
                    line = (m.isJsonObject() ? m.getAsJsonObject().get("formatted") : m).getAsString();
                }
                log("sentry " + line);
            }
            pos += length + 1;
        }
    }

    private static int lineEnd(byte[] body, int from) {
        int i = from;
        while (i < body.length && body[i] != '\n') {
            i++;
        }
        return i;
    }

    /** A plain JSON body as is; else AES with the xnplus.key setting, over Base64 text or raw bytes. */
    String decrypt(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{") || text.startsWith("[") || key.isEmpty()) {
            return text;
        }
        try {
            byte[] data;
            try {
                data = Base64.getDecoder().decode(text);
            } catch (IllegalArgumentException notBase64) {
                data = body;
            }
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "(undecryptable, " + body.length + " bytes: " + e + ")";
        }
    }
}
