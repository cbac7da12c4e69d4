/*
 * Keeps a local cache of game resources for a web view and answers the web view's resource
 * requests from it. updateDcc runs on a background thread and compares the server's assets id with
 * the stored one. When they differ, it refreshes the binary file table. It then copies bundled
 * assets whose checksums match into app storage and fetches the update list, so DownloadTask can
 * fetch missing or damaged files in parallel. checkRes serves each request from downloaded copies
 * first, then bundled copies, then the network, with byte-range support. Results reach the main
 * thread through mUpdateHandler, which passes them to GameCore; setActivity must run before any
 * other call because every path uses mAct.
 */
package engine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

import game.SplashDialog;
import game.UtilLog;

import io.sentry.Sentry;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

import fi.iki.elonen.NanoHTTPD.Response.Status;

class CacheManager {

    /**
     * The static instance keeps mAct, an Activity, reachable for the life of the process.
     */
    @SuppressLint("StaticFieldLeak")
    private static CacheManager ms_sdk = null;
    private Activity mAct;

    /**
     * Message codes handled by mUpdateHandler; NetworkError and SpaceError both end a run and roll
     * back the stored version markers.
     */
    public static final int NetworkError = 52;
    public static final int SpaceError = 59;
    public static final int DownloadOk = 56;
    public static final int checkDccOk = 57;

    private Timer mTimer;

    /**
     * Bound to the main looper, so GameCore callbacks and the mStartFlag reset happen on the UI
     * thread whichever worker sent the message.
     */
    private final Handler mUpdateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DownloadOk:
                    // Clearing mStartFlag lets updateDcc run again; each terminal message
                    // (DownloadOk, SpaceError, NetworkError) does this.
                    mStartFlag = false;
                    GameCore.getInstance().implIntoGame();
                    break;
                case SpaceError: {
                    // Deleting assetsid.txt and filetable.bin forces the next updateDcc to fetch
                    // the file table again instead of trusting the state that just failed.
                    deleteVersionFile();
                    mStartFlag = false;
                    UtilLog.e("laya", "reloadPage cache net error");
                    GameCore.getInstance().implPostMessage(WebviewEngine.SpaceError);
                }
                break;
                case NetworkError:
                    deleteVersionFile();
                    mStartFlag = false;
                    UtilLog.e("laya", "reloadPage cache net error");
                    GameCore.getInstance().implPostMessage(WebviewEngine.NetworkError);
                    break;
                case checkDccOk: {
                    // msg.obj is "ok", "update" or "retry", as set by checkDccVersion.
                    GameCore.getInstance().checkDccVersionResult((String) msg.obj);
                }
                break;
            }
        }
    };

    /**
     * Base URL set by updateDcc; every remote path is appended to it.
     */
    private String mRawPath = "";
    /**
     * Assets id read from the server during the current run; updateFiletable and checkDccVersion
     * compare against it.
     */
    private String mNowAssetsid = "";
    /**
     * Name of the first folder under the bundled "cache" assets, chosen in setActivity; stays ""
     * when there is none.
     */
    private String mCacheUrl = "";
    /**
     * Maps a path CRC in hex to the content checksum in hex, as built by convertFileTable, plus
     * the "fileAssetsid" entry; null until a table is loaded.
     */
    private HashMap<String, String> mFileTable = null;
    /**
     * Names "keyCrc-crc" of files copied into files/asset, mapped to their checksum.
     */
    private final HashMap<String, String> mAssetsTable = new HashMap<>();
    /**
     * Used as a set of file names present under files/game, with every value "". It is concurrent
     * because DownloadTask threads add to it while checkRes reads it.
     */
    private final ConcurrentHashMap<String, String> mDataTable = new ConcurrentHashMap<>();
    /**
     * True while an updateDcc run is in progress.
     */
    private boolean mStartFlag = false;
    /**
     * Twenty worker threads that run the DownloadTask instances queued by checkRes in pre mode.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(20);

    public static CacheManager getInstance() {
        if (ms_sdk == null) {
            ms_sdk = new CacheManager();
        }
        return ms_sdk;
    }

    /**
     * Parses the binary file table. Bytes 0–15 are skipped, bytes 16–47 become the assets id
     * stored under "fileAssetsid", and the rest are 8-byte records. Input shorter than 48 bytes
     * returns null.
     */
    private HashMap<String, String> convertFileTable(byte[] bs) {
        if (bs == null || bs.length < 16 + 32) {
            return null;
        }

        HashMap<String, String> table = new HashMap<>();
        int offset = 0;
        offset += 16;
        int valLen = 32;
        byte[] valS = new byte[valLen];
        System.arraycopy(bs, offset, valS, 0, valLen);
        String fileAssetsid = new String(valS);
        table.put("fileAssetsid", fileAssetsid);
        offset += 32;

        StringBuilder key = new StringBuilder();
        StringBuilder val = new StringBuilder();
        while (offset < bs.length) {
            // A trailing record shorter than 8 bytes is ignored.
            if (offset + 8 > bs.length) {
                break;
            }
            key.setLength(0);
            val.setLength(0);
            // Each 4-byte half is read from its last byte to its first, so it becomes the hex of a
            // little-endian value: bytes 78 56 34 12 give "12345678". Each byte is padded to two
            // digits, giving 8 hex digits per field.
            for (int k = 3; k >= 0; k--) {
                String tmpStr = Integer.toHexString(bs[offset + k] & 0xff);
                if (tmpStr.length() < 2) {
                    key.append(0);
                }
                key.append(tmpStr);
                tmpStr = Integer.toHexString(bs[offset + 4 + k] & 0xff);
                if (tmpStr.length() < 2) {
                    val.append(0);
                }
                val.append(tmpStr);
            }

            // Lowercase keys match the Long.toHexString output in checkRes; a duplicate key keeps
            // the last record.
            table.put(key.toString().toLowerCase(), val.toString().toLowerCase());
            offset += 8;
        }
        return table;
    }

    /**
     * Fetches the update list and pre-checks each listed path with checkRes in pre mode, which
     * queues a download for every missing or damaged file.
     */
    private void gameResCheck() {
        setStage(1);
        Random rand = new Random();
        // The random query parameter gives each request a distinct URL, so a cached copy of the
        // list is not returned.
        String updateurl = mRawPath + "/update/updatelist.txt?rand=" + rand.nextInt();
        GameCore.getInstance().track("gameResCheck");
        UtilLog.d("laya", "updatelist update url=" + updateurl);
        String content = HttpClient.getInstance().StringGet(updateurl);
        // An empty body counts as a failed request and ends the run with NetworkError.
        if (content.equals("")) {
            mUpdateHandler.sendEmptyMessage(NetworkError);
            return;
        }
        setStage(2);

        UtilLog.d("laya", "==============updatelist content" + content);

        String[] items = content.split("\n");
        boolean needsDownload = false;
        // Progress tracking starts before the loop so that each URL that checkRes registers
        // through addProgressUrl is counted.
        HttpClient.getInstance().startCalcProgress();
        String keyPath;
        for (String iter : items) {
            // Each line is "path,,,length". For "res/a.png,,,2048\r" the length is 2048 after trim
            // and the key becomes "/res/a.png"; a line without ",,," leaves the length at 0.
            String[] v = iter.split(",,,");
            keyPath = v[0];
            int length = 0;
            if (v.length >= 2) {
                length = Integer.parseInt(v[1].trim());
            }
            if (!keyPath.startsWith("/")) {
                keyPath = "/" + keyPath;
            }
            // The length goes into checkRes's offset parameter, which in pre mode becomes the
            // expected size handed to DownloadTask. Carriage returns and spaces are stripped first
            // because table keys are CRCs of the exact path.
            if (checkRes(keyPath.replace("\n", "").replace("\r", "").replace(" ", ""), length, true) != null) {
                needsDownload = true;
            }
        }

        // When nothing was queued the game starts at once; otherwise startLoad polls until every
        // download has ended.
        if (!needsDownload) {
            mUpdateHandler.sendEmptyMessage(DownloadOk);
        } else {
            startLoad();
        }
    }

    /**
     * Polls download progress every 100 ms after an initial 100 ms delay and shows the fraction as
     * a percent, so 0.37 shows 37.
     */
    private void startLoad() {
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                HttpClient.getInstance().checkProgress((progress, end, is_timeout) -> {
                    if (end) {
                        // Only the first end report while mTimer is set sends a terminal message,
                        // because the timer is then cancelled and cleared.
                        if (mTimer != null) {
                            if (is_timeout) {
                                mUpdateHandler.sendEmptyMessage(NetworkError);
                            } else {
                                mUpdateHandler.sendEmptyMessage(DownloadOk);
                            }
                            mTimer.cancel();
                            mTimer = null;
                        }
                    } else {
                        loading((int) (progress * 100), 100);
                    }
                });
            }
        }, 100, 100);
    }

    /**
     * Downloads one resource into files/game under a temporary name while computing the same
     * folded checksum as calcFileCrc. It publishes the file under its "keyCrc-crc" name only when
     * that checksum equals the file table value. Every outcome is reported to HttpClient by
     * urlpath so the poll in startLoad can finish.
     */
    private class DownloadTask implements Runnable {
        private final String mUrl;
        private final String mDataName;
        private final String mFileCrc;
        /**
         * Expected size from the update list; progress is reported on each read only when it is
         * positive.
         */
        private final int mLength;

        public DownloadTask(String url, String name, String crc, int length) {
            mUrl = url;
            mDataName = name;
            mLength = length;
            mFileCrc = crc;
        }

        @Override
        public void run() {
            Uri uri = Uri.parse(CacheManager.this.mRawPath + mUrl);
            // The encoded path is the same form checkRes registers with addProgressUrl, so every
            // setRespResult call here matches that entry.
            String urlpath = uri.getEncodedPath();
            try {
                URL url = new URL(CacheManager.this.mRawPath + mUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
                conn.setRequestProperty("Cache-control", "no-cache");
                conn.setRequestProperty("Connection", "close");
                conn.setUseCaches(false);
                conn.connect();
                int code = conn.getResponseCode();

                // A non-2xx status ends the task with the same failure report used by the error
                // paths below.
                if (code < 200 || code >= 300) {
                    HttpClient.getInstance().setRespResult(urlpath, 0, 0, false, true);
                    return;
                }

                String tmp_length = conn.getHeaderField("Content-Length");
                String encoding = conn.getContentEncoding();

                // The nanoTime suffix keeps concurrent or leftover partial files apart from the
                // final name, which appears only after the rename.
                File file = new File(CacheManager.this.mAct.getFilesDir().getAbsolutePath(), "game/" + mDataName + "-" + System.nanoTime());
                InputStream inputStream;
                // Only a Content-Encoding containing gzip is unwrapped, so for gzip the checksum
                // is taken over the decoded bytes.
                if (encoding != null && encoding.contains("gzip")) {
                    inputStream = new GZIPInputStream(conn.getInputStream());
                } else {
                    inputStream = conn.getInputStream();
                }

                FileOutputStream fos = new FileOutputStream(file);

                // Checksum is built while streaming: data is buffered in 1792-byte blocks and XOR-folded into 8 bytes
                int n;
                byte[] dt = new byte[1024];
                byte[] crcs = new byte[8];
                byte[] crcbs = new byte[7 * 256];
                int blockCount = 0;
                int dtCount = 0;
                try {
                    while ((n = inputStream.read(dt)) != -1) {
                        fos.write(dt, 0, n);
                        // c is how far this read overruns the free space left in crcbs. With
                        // dtCount 1500 and n 1024, c is 732: 292 bytes fill the block and 732
                        // start the next one.
                        int c = dtCount + n - crcbs.length;
                        if (c <= 0) {
                            System.arraycopy(dt, 0, crcbs, dtCount, n);
                            dtCount = dtCount + n;
                        } else {
                            System.arraycopy(dt, 0, crcbs, dtCount, n - c);
                            dtCount = dtCount + n - c;
                        }

                        if (dtCount == crcbs.length) {
                            for (int i = 0; i < crcbs.length; i++) {
                                // blockCount counts every folded byte, and blocks are 1792 bytes,
                                // a multiple of 8. So blockCount % 8 equals the byte's file offset
                                // modulo 8, which matches calcFileCrc.
                                crcs[blockCount % 8] = (byte) (crcs[blockCount % 8] ^ crcbs[i]);
                                blockCount++;
                            }
                            crcbs = new byte[7 * 256];
                            dtCount = 0;
                        }
                        if (c > 0) {
                            System.arraycopy(dt, n - c, crcbs, 0, c);
                            dtCount = c;
                        }

                        if (mLength > 0) {
                            HttpClient.getInstance().setRespResult(urlpath, n, mLength, false, false);
                        }
                    }
                } catch (IOException e) {
                    // A read error closes both streams and the connection, and drops the partial
                    // temp file.
                    fos.close();
                    inputStream.close();
                    conn.disconnect();
                    if (!file.delete()) UtilLog.e("laya", "downloadFile2  delete tmp error2");
                    throw e;
                }

                // Leftover bytes follow calcFileCrc's rule: whole groups of 8 fold by position,
                // and the last 0–7 bytes all go into crcs[0]. For a 10-byte file, bytes 0–7 land
                // in slots 0–7 and bytes 8 and 9 in slot 0.
                for (int i = 0; i < dtCount - (dtCount % 8); i++) {
                    crcs[blockCount % 8] = (byte) (crcs[blockCount % 8] ^ crcbs[i]);
                    blockCount++;
                }
                for (int i = dtCount - (dtCount % 8); i < dtCount; i++) {
                    crcs[0] = (byte) (crcs[0] ^ crcbs[i]);
                }

                fos.close();
                inputStream.close();

                // Eight bytes fold to four, read as little-endian: crcl 01 02 00 00 gives 0x201,
                // written as "00000201".
                byte[] crcl = new byte[4];
                crcl[0] = (byte) (crcs[0] ^ crcs[4]);
                crcl[1] = (byte) (crcs[1] ^ crcs[5]);
                crcl[2] = (byte) (crcs[2] ^ crcs[6]);
                crcl[3] = (byte) (crcs[3] ^ crcs[7]);
                long lcrc = ByteBuffer.wrap(crcl).order(ByteOrder.LITTLE_ENDIAN).getInt(0) & 0xffffffffL;
                // Zero is mapped to 1, so a computed checksum is never "00000000".
                if (lcrc == 0) {
                    lcrc = 1;
                }
                StringBuilder crc = new StringBuilder(Long.toHexString(lcrc));
                int crclen = crc.length();
                if (crclen < 8) {
                    for (int i = 0; i < 8 - crclen; i++) {
                        crc.insert(0, "0");
                    }
                }

                String crcstr = crc.toString();

                // On a mismatch the temporary file is removed, failure is reported and mDataTable
                // is left unchanged.
                if (!mFileCrc.equals(crcstr)) {
                    UtilLog.e("laya", "ssssssss " + CacheManager.this.mRawPath + mUrl + " crc check error " + mLength + " " + file.length() + " " + tmp_length + " " + crcstr + " " + mFileCrc);
                    if (!file.delete()) UtilLog.e("laya", "downloadFile2  delete tmp error1");
                    HttpClient.getInstance().setRespResult(uri.getEncodedPath(), 0, 0, false, true);
                    return;
                }

                // mDataTable gains the name only when the rename succeeds, so checkRes serves from
                // files/game only files that passed the checksum.
                boolean renamed = file.renameTo(new File(CacheManager.this.mAct.getFilesDir().getAbsolutePath(), "game/" + mDataName));
                if (renamed) {
                    UtilLog.e("laya", "ssssssss " + CacheManager.this.mRawPath + mUrl + " ok " + code + " " + mLength + " " + file.length() + " " + tmp_length + " " + crcstr);
                    CacheManager.this.mDataTable.put(mDataName, "");
                } else {
                    UtilLog.e("laya", "ssssssss " + CacheManager.this.mRawPath + mUrl + " rename error " + code + " " + mLength + " " + file.length() + " " + tmp_length + " " + crcstr);
                    if (!file.delete()) UtilLog.e("laya", "downloadFile2  delete tmp error1");
                }
                HttpClient.getInstance().setRespResult(urlpath, 0, 0, true, false);
            } catch (IOException e) {
                UtilLog.e("laya", "downloadFile2 pre error1 " + e.getMessage());
                e.printStackTrace();
                Sentry.captureException(e);
                HttpClient.getInstance().setRespResult(uri.getEncodedPath(), 0, 0, false, true);
            }
        }
    }

    /**
     * Serves a cached file. A negative offset gives 200 with the whole file; otherwise it gives
     * 206 from offset to the end. For a 1000-byte file at offset 200, Content-Range is "bytes
     * 200-999/1000" and the length is 800.
     */
    private GlobalWebResponse localFileOffset(String mime, File file, int offset, long file_len, String crc) throws IOException {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String lastModified = sdf.format(new Date(file.lastModified()));
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Timing-Allow-Origin", "*");
        headers.put("Last-Modified", lastModified);
        // ETag joins the content checksum and the hex length: crc "00000201" with 1000 bytes gives
        // "00000201-3e8".
        headers.put("ETag", "\"" + crc + "-" + Integer.toHexString((int) file_len) + "\"");
        if (offset < 0) {
            headers.put("Accept-Ranges", "bytes");
            return new GlobalWebResponse(mime, Status.OK, new BufferedInputStream(new FileInputStream(file)), file_len, headers);
        } else {
            headers.put("Content-Range", "bytes " + offset + "-" + (file_len - 1) + "/" + file_len);
            FileInputStream fis = new FileInputStream(file);
            fis.skip(offset);
            return new GlobalWebResponse(mime, Status.PARTIAL_CONTENT, new BufferedInputStream(fis), file_len - offset, headers);
        }
    }

    /**
     * In-memory counterpart used for bodies just fetched from the network. Last-Modified is the
     * current time, and both it and ETag are sent only when a crc is known; paths outside the file
     * table have none.
     */
    private GlobalWebResponse localBufferOffset(String mime, byte[] data_, int offset, long data_len, String crc) {
        SimpleDateFormat sdf2 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        sdf2.setTimeZone(TimeZone.getTimeZone("GMT"));
        String lastModified = sdf2.format(new Date());
        GlobalWebResponse response;

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Timing-Allow-Origin", "*");
        if (crc != null && !crc.equals("")) {
            headers.put("Last-Modified", lastModified);
            headers.put("ETag", "\"" + crc + "-" + Integer.toHexString((int) data_len) + "\"");
        }
        if (offset < 0) {
            headers.put("Accept-Ranges", "bytes");
            response = new GlobalWebResponse(mime, Status.OK, new ByteArrayInputStream(data_), data_len, headers);
        } else {
            ByteArrayInputStream bais = new ByteArrayInputStream(data_);
            bais.skip(offset);
            response = new GlobalWebResponse(mime, Status.PARTIAL_CONTENT, new BufferedInputStream(bais), data_len - offset, headers);
        }
        return response;
    }

    /**
     * Maps by file extension: .st and .fnt are sent as JSON, and unknown extensions as
     * octet-stream.
     */
    private String getMime(String url) {
        if (url.endsWith(".js")) {
            return "text/javascript";
        } else if (url.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (url.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (url.endsWith(".png")) {
            return "image/png";
        } else if (url.endsWith(".jpg") || url.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (url.endsWith(".json") || url.endsWith(".st") || url.endsWith(".fnt")) {
            return "application/json";
        } else if (url.endsWith(".sk")) {
            return "application/octet-stream";
        } else if (url.endsWith(".txt")) {
            return "text/plain";
        } else {
            return "application/octet-stream";
        }
    }

    /**
     * Copies one bundled asset to dst through Okio unless dst already exists.
     */
    private void copyAssetFile(String src, String dst) throws IOException {
        File file = new File(dst);
        if (file.exists()) {
            return;
        }
        try (Source source = Okio.buffer(Okio.source(mAct.getAssets().open(src)));
             BufferedSink sink = Okio.buffer(Okio.sink(file))) {
            sink.writeAll(source);
        } catch (IOException e) {
            // A partial copy would pass the exists() check above on the next start.
            file.delete();
            throw e;
        }
    }

    /**
     * Copies bundled files listed in the bundled file table into files/asset when their checksum
     * matches mFileTable, then registers every file already in files/game. Progress moves from
     * start to end - 2 while copying and reaches end when done. Returns false only after a
     * FileNotFoundException has sent SpaceError; callers then stop.
     */
    private boolean initAssetsMap(int start, int end) {
        try {
            BufferedSource source = Okio.buffer(Okio.source(mAct.getAssets().open("cache/" + mCacheUrl + "/filetable")));
            HashMap<String, String> jarTable = convertFileTable(source.readByteArray());
            source.close();
            File file = new File(mAct.getFilesDir().getAbsolutePath(), "asset");
            if (!file.exists()) {
                boolean flag = file.mkdir();
                UtilLog.d("laya", "initLocalFile init asset dir " + flag);
            }
            UtilLog.d("laya", "nnnn copy start");
            // all counts every mFileTable entry, including fileAssetsid. With start 22 and end 97,
            // half the entries shows 22 + 73 × 0.5, truncated to 58.
            float all = mFileTable.size();
            float count = 0;
            String[] fileS = mAct.getAssets().list("cache/" + mCacheUrl);
            if (fileS != null) {
                List<String> fileList = Arrays.asList(fileS);

                Iterator<Map.Entry<String, String>> iter = mFileTable.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, String> entry = iter.next();
                    String key = entry.getKey();
                    String crc = entry.getValue();
                    String fileName = key + "-" + crc;
                    // Copy only files bundled in the assets with the same crc
                    if (jarTable.containsKey(key) && !key.equals("fileAssetsid")
                            && crc.equals(jarTable.get(key)) && fileList.contains(key)) {
                        try {
                            copyAssetFile("cache/" + mCacheUrl + "/" + key, mAct.getFilesDir().getAbsolutePath() + "/asset/" + fileName);
                            mAssetsTable.put(fileName, crc);
                        } catch (FileNotFoundException e) {
                            UtilLog.e("laya", "initLocalFile init asset dir error " + e.getMessage());
                            Sentry.captureException(e);
                            mUpdateHandler.sendEmptyMessage(SpaceError);
                            return false;
                        } catch (IOException e) {
                            UtilLog.e("laya", "initLocalFile init asset dir error " + e.getMessage());
                            Sentry.captureException(e);
                            // Other I/O errors skip only this file, which checkRes then treats as
                            // not bundled.
                            mAssetsTable.remove(fileName);
                        }
                    }

                    count += 1;
                    loading((int) (start + (end - start - 2) * count / all), 100);
                }
            }
            UtilLog.d("laya", "nnnn copy end");
            UtilLog.d("laya", "initAssetsMap finish ");
        } catch (IOException e) {
            UtilLog.e("laya", "initAssetsMap error1 " + e.getMessage());
            Sentry.captureException(e);
            e.printStackTrace();
        }
        loading(end - 2, 100);

        File dir = new File(mAct.getFilesDir().getAbsolutePath(), "game");
        if (!dir.exists()) {
            boolean c = dir.mkdir();
            UtilLog.e("laya", "initLocalFile init game dir " + c);
        }
        // Every regular file name in files/game is registered, so downloads from earlier runs are
        // reused without fetching them again.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file == null || file.isDirectory()) {
                    continue;
                }
                mDataTable.put(file.getName(), "");
            }
        }
        loading(end, 100);
        return true;
    }

    /**
     * Reads the stored assets id and file table from app storage. Returns "" when assetsid.txt is
     * absent, and leaves mFileTable unchanged when filetable.bin is absent.
     */
    private String initLocalFile() {
        String assetsId = "";
        try {
            File file = new File(mAct.getFilesDir().getAbsolutePath(), "assetsid.txt");
            if (file.exists()) {
                BufferedSource source = Okio.buffer(Okio.source(mAct.openFileInput("assetsid.txt")));
                assetsId = source.readByteString().utf8();
                source.close();
            }

            file = new File(mAct.getFilesDir().getAbsolutePath(), "filetable.bin");
            if (file.exists()) {
                BufferedSource source = Okio.buffer(Okio.source(mAct.openFileInput("filetable.bin")));
                mFileTable = convertFileTable(source.readByteArray());
                source.close();
            }
        } catch (FileNotFoundException e) {
            UtilLog.e("laya", "fileTable load error1 " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            UtilLog.e("laya", "fileTable load error2 " + e.getMessage());
            Sentry.captureException(e);
            e.printStackTrace();
        }
        return assetsId;
    }

    /**
     * Removes both version markers; with assetsid.txt gone, the next updateDcc cannot match the
     * stored id and downloads the table again.
     */
    private void deleteVersionFile() {
        File file = new File(mAct.getFilesDir().getAbsolutePath(), "assetsid.txt");
        if (file.exists()) {
            if (!file.delete()) {
                UtilLog.e("laya", "deleteVersionFile assetsid.txt delete fail");
            }
        }

        file = new File(mAct.getFilesDir().getAbsolutePath(), "filetable.bin");
        if (file.exists()) {
            if (!file.delete()) {
                UtilLog.e("laya", "deleteVersionFile filetable.bin delete fail");
            }
        }
    }

    /**
     * Downloads filetable.bin and checks that its embedded assets id equals mNowAssetsid. It then
     * prepares the asset map and stores the table and id before starting the resource check.
     */
    private void updateFiletable() throws IOException {
        Random rand = new Random();
        String updateurl = mRawPath + "/update/" + "filetable.bin?rand=" + rand.nextInt();
        BufferedSource source = HttpClient.getInstance().SourceGet(updateurl);
        if (source == null) {
            UtilLog.e("laya", "updateFiletable null");
            mUpdateHandler.sendEmptyMessage(NetworkError);
            return;
        }
        byte[] fileTable = source.readByteArray();
        UtilLog.d("laya", "updateFiletable update url=" + updateurl + " length=" + fileTable.length);
        source.close();
        loading(20, 100);

        // A table shorter than 48 bytes parses to null and ends the run with NetworkError.
        mFileTable = convertFileTable(fileTable);
        if (mFileTable == null) {
            UtilLog.e("laya", "updateFiletable 文件生成错误 " + mNowAssetsid);
            mUpdateHandler.sendEmptyMessage(NetworkError);
            return;
        }
        String now = mFileTable.get("fileAssetsid");
        // The table must carry the same assets id just read from the server; otherwise the run
        // ends with NetworkError.
        if (!mNowAssetsid.equals(now)) {
            UtilLog.e("laya", "updateFiletable 文件校验错误 " + now + " " + mNowAssetsid);
            mUpdateHandler.sendEmptyMessage(NetworkError);
            return;
        }
        loading(22, 100);

        // When initAssetsMap returns false it has already sent SpaceError.
        if (!initAssetsMap(22, 97)) {
            return;
        }

        // The old markers are deleted first and assetsid.txt is written last. An interrupted write
        // therefore leaves no matching id, and the next run fetches the table again.
        deleteVersionFile();

        BufferedSink sink = Okio.buffer(Okio.sink(mAct.openFileOutput("filetable.bin", Context.MODE_PRIVATE)));
        sink.write(fileTable);
        sink.close();

        sink = Okio.buffer(Okio.sink(mAct.openFileOutput("assetsid.txt", Context.MODE_PRIVATE)));
        sink.writeUtf8(mNowAssetsid);
        sink.close();
        loading(99, 100);
        gameResCheck();
    }

    // XOR-folds the file into 8 bytes, then into 4, giving an 8-digit hex checksum
    private String calcFileCrc(File file, String key) {
        // Reads the whole file into memory. Any error returns "", which never equals an 8-digit
        // table value, so checkRes treats the file as damaged.
        try {
            BufferedSource source = Okio.buffer(Okio.source(new FileInputStream(file)));
            byte[] bs = source.readByteArray();
            byte[] crcs = new byte[8];
            // Same folding rules as DownloadTask, so both produce the same string for the same
            // bytes.
            for (int i = 0; i < bs.length - (bs.length % 8); i++) {
                crcs[i % 8] = (byte) (crcs[i % 8] ^ bs[i]);
            }
            for (int i = bs.length - (bs.length % 8); i < bs.length; i++) {
                crcs[0] = (byte) (crcs[0] ^ bs[i]);
            }

            source.close();

            byte[] crcl = new byte[4];
            crcl[0] = (byte) (crcs[0] ^ crcs[4]);
            crcl[1] = (byte) (crcs[1] ^ crcs[5]);
            crcl[2] = (byte) (crcs[2] ^ crcs[6]);
            crcl[3] = (byte) (crcs[3] ^ crcs[7]);
            long lcrc = ByteBuffer.wrap(crcl).order(ByteOrder.LITTLE_ENDIAN).getInt(0) & 0xffffffffL;
            if (lcrc == 0) {
                lcrc = 1;
            }
            StringBuilder crc = new StringBuilder(Long.toHexString(lcrc));
            int crclen = crc.length();
            if (crclen < 8) {
                for (int i = 0; i < 8 - crclen; i++) {
                    crc.insert(0, "0");
                }
            }
            return crc.toString();
        } catch (Exception e) {
            e.printStackTrace();
            UtilLog.e("laya", "calcFileCrc error1 " + key + " " + e.getMessage());
            Sentry.captureException(e);
        }
        return "";
    }

    /**
     * Posted to the main looper so SplashDialog is updated on the UI thread; callable from any
     * worker thread.
     */
    private void setStage(int stage) {
        mUpdateHandler.post(() -> SplashDialog.setLoadingStage(stage));
    }

    /**
     * Posted to the main looper like setStage; progress is a value out of total.
     */
    private void loading(int progress, int total) {
        mUpdateHandler.post(() -> SplashDialog.setDialogSplashPercent(progress, total));
    }

    /**
     * Asks the server for the current assets id on a new thread. It reports "ok" when the id
     * equals mNowAssetsid, "update" when it differs, and "retry" when the body is empty or the
     * request throws.
     */
    public void checkDccVersion() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String content;
                    Random rand = new Random();
                    String updateurl = mRawPath + "/update/assetsid.txt?rand=" + rand.nextInt();
                    UtilLog.d("laya", "checkDccVersion update url=" + updateurl);
                    content = HttpClient.getInstance().StringGet(updateurl);
                    UtilLog.d("laya", "==============checkDccVersion content" + content);
                    if (content.equals("")) {
                        Message msg = new Message();
                        msg.what = checkDccOk;
                        msg.obj = "retry";
                        mUpdateHandler.sendMessage(msg);
                        return;
                    }
                    Message msg = new Message();
                    msg.what = checkDccOk;
                    if (content.equals(mNowAssetsid)) {
                        msg.obj = "ok";
                    } else {
                        msg.obj = "update";
                    }
                    mUpdateHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    UtilLog.e("laya", "checkDccVersion error1 " + mRawPath + " " + e.getMessage());
                    Sentry.captureException(e);

                    Message msg = new Message();
                    msg.what = checkDccOk;
                    msg.obj = "retry";
                    mUpdateHandler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Starts a full update run unless one is already in progress. path is the server base, and
     * state from any previous run is cleared before the worker thread starts.
     */
    public void updateDcc(String path) {
        if (mStartFlag) {
            UtilLog.e("laya", "updateDcc run twice ");
            return;
        }
        mStartFlag = true;
        mNowAssetsid = "";
        mRawPath = path;
        mDataTable.clear();
        mAssetsTable.clear();
        // Clearing instead of nulling means a missing filetable.bin leaves an empty table; its
        // absent fileAssetsid then sends the run to updateFiletable.
        if (mFileTable != null) {
            mFileTable.clear();
        }
        new Thread() {
            @Override
            public void run() {
                String data = initLocalFile();
                loading(10, 100);
                try {
                    Random rand = new Random();
                    String updateurl = mRawPath + "/update/assetsid.txt?rand=" + rand.nextInt();
                    UtilLog.d("laya", "updateDcc update url=" + updateurl);
                    mNowAssetsid = HttpClient.getInstance().StringGet(updateurl);
                    UtilLog.d("laya", "==============updateDcc content" + mNowAssetsid);
                    if (mNowAssetsid.equals("")) {
                        mUpdateHandler.sendEmptyMessage(NetworkError);
                        return;
                    }
                    // The fast path needs the stored id, the server id and the id inside the
                    // stored table to agree; then no table is downloaded.
                    if (mNowAssetsid.equals(data) && mFileTable != null) {
                        String now = mFileTable.get("fileAssetsid");
                        if (mNowAssetsid.equals(now)) {
                            if (!initAssetsMap(15, 99)) {
                                return;
                            }
                            loading(99, 100);
                            gameResCheck();
                            return;
                        }
                    }
                    loading(15, 100);
                    updateFiletable();
                } catch (Exception e) {
                    e.printStackTrace();
                    UtilLog.e("laya", "updateDcc error1 " + mRawPath + " " + e.getMessage());
                    Sentry.captureException(e);
                    mUpdateHandler.sendEmptyMessage(NetworkError);
                }
            }
        }.start();
    }

    /**
     * Must run before updateDcc or checkRes. It calls HttpClient.getInstance() first, creating
     * that singleton if needed, and takes the first entry of assets/cache as the bundled cache
     * folder.
     */
    public void setActivity(Activity context) {
        HttpClient.getInstance();
        mAct = context;
        try {
            String[] fileS = mAct.getAssets().list("cache");
            if (fileS != null && fileS.length > 0) {
                mCacheUrl = fileS[0];
            }
        } catch (IOException e) {
            UtilLog.e("laya", "setContext error1 " + e.getMessage());
            Sentry.captureException(e);
            e.printStackTrace();
        }
    }

    /**
     * Describes a response for the request side: status, MIME type, body stream, body length and
     * optional headers. fileLen is the number of bytes the stream delivers, which for 206 is the
     * remainder after the offset.
     */
    public static class GlobalWebResponse {
        Status code;
        public HashMap<String, String> headers;
        public String mime;
        public InputStream stream;
        public long fileLen;

        GlobalWebResponse(String m, Status c) {
            mime = m;
            stream = null;
            code = c;
            headers = null;
            fileLen = 0;
        }

        GlobalWebResponse(String m, Status c, InputStream s, long l) {
            mime = m;
            stream = s;
            code = c;
            headers = null;
            fileLen = l;
        }

        GlobalWebResponse(String m, Status c, InputStream s, long l, HashMap<String, String> h) {
            mime = m;
            stream = s;
            code = c;
            headers = h;
            fileLen = l;
        }
    }

    /**
     * Resolves a request path. With pre true it only checks: it returns null when nothing needs
     * fetching, and otherwise queues a DownloadTask and returns a non-null response, with offset
     * carrying the expected length. With pre false it returns the content, using offset as a
     * byte-range start, or a negative value for the whole body.
     */
    public GlobalWebResponse checkRes(String key, int offset, boolean pre) {
        // "laya_native_index.html" is renamed and then looked up through the file table like any
        // other path; only other paths containing "native_index.html" get the bundled index.html.
        if (key.contains("laya_native_index.html")) {
            key = key.replace("laya_native_index.html", "native_index.html");
        } else if (key.contains("native_index.html")) {
            try {
                InputStream stream = mAct.getAssets().open("game/index.html");
                // available() on the asset stream is used as the body length for bundled files.
                return new GlobalWebResponse("text/html", Status.OK, stream, stream.available());
            } catch (IOException e) {
                UtilLog.e("laya", "load webbg error1 " + e.getMessage());
                Sentry.captureException(e);
                e.printStackTrace();
                if (pre) {
                    return null;
                }
                return new GlobalWebResponse(getMime(key), Status.NOT_FOUND);
            }
        } else if (key.contains("layabox.ttf")) {
            try {
                UtilLog.d("laya", "loadFont chrome ok");
                InputStream stream = mAct.getAssets().open("font/layabox.ttf");
                return new GlobalWebResponse("font/ttf", Status.OK, stream, stream.available());
            } catch (IOException e) {
                UtilLog.e("laya", "loadFont error1 " + e.getMessage());
                Sentry.captureException(e);
                e.printStackTrace();
                if (pre) {
                    return null;
                }
                return new GlobalWebResponse(getMime(key), Status.NOT_FOUND);
            }
        } else if (key.contains("__webbg.jpg")) {
            try {
                InputStream stream = mAct.getAssets().open("game/webbg.jpg");
                return new GlobalWebResponse("image/jpeg", Status.OK, stream, stream.available());
            } catch (IOException e) {
                UtilLog.e("laya", "load webbg error1 " + e.getMessage());
                Sentry.captureException(e);
                e.printStackTrace();
                if (pre) {
                    return null;
                }
                return new GlobalWebResponse(getMime(key), Status.NOT_FOUND);
            }
        }
        // keyCrc is the CRC32 of the path bytes in 8 lowercase hex digits, so a value of 0xabc
        // becomes "00000abc", matching the keys convertFileTable produces.
        CRC32 crc = new CRC32();
        crc.update(key.getBytes());
        StringBuilder crcs = new StringBuilder(Long.toHexString(crc.getValue()));
        int crclen = crcs.length();
        if (crclen < 8) {
            for (int i = 0; i < 8 - crclen; i++) {
                crcs.insert(0, "0");
            }
        }
        String keyCrc = crcs.toString();

        String dataName = "";
        String ress_crc = null;

        // Lookup order is a downloaded copy in files/game, then a bundled copy in files/asset,
        // then the network.
        if (mFileTable.containsKey(keyCrc)) {
            ress_crc = mFileTable.get(keyCrc);

            dataName = keyCrc + "-" + ress_crc;
            if (mDataTable.containsKey(dataName)) {
                File file = new File(mAct.getFilesDir().getAbsolutePath(), "game/" + dataName);
                if (file.exists() && !file.isDirectory()) {
                    try {
                        if (pre) {
                            // Downloaded files are re-hashed in pre mode, and a match means
                            // nothing needs fetching. A mismatch removes the entry and falls
                            // through to the bundled copy or a download.
                            if (calcFileCrc(file, "game/" + dataName).equals(ress_crc)) {
                                return null;
                            }
                            // A damaged copy is not served again; it is downloaded anew below.
                            mDataTable.remove(dataName);
                        } else {
                            return localFileOffset(getMime(key), file, offset, file.length(), ress_crc);
                        }
                    } catch (IOException e) {
                        UtilLog.e("laya", "checkRes mDataTable error " + e.getMessage());
                        Sentry.captureException(e);
                        e.printStackTrace();
                    }
                }
            }
            // Bundled copies were matched by checksum when copied, so pre mode accepts them
            // without hashing.
            if (mAssetsTable.containsKey(dataName)) {
                File file = new File(mAct.getFilesDir().getAbsolutePath(), "asset/" + dataName);
                if (file.exists() && !file.isDirectory()) {
                    if (pre) {
                        return null;
                    }
                    try {
                        return localFileOffset(getMime(key), file, offset, file.length(), ress_crc);
                    } catch (IOException e) {
                        UtilLog.e("laya", "checkRes mAssetsTable error " + e.getMessage());
                        Sentry.captureException(e);
                        e.printStackTrace();
                    }
                } else {
                    UtilLog.d("laya", "==============geturl  web " + key + "in mAssetsTable no download" + keyCrc + " " + ress_crc);
                }
            } else {
                UtilLog.d("laya", "==============geturl  web " + key + " not in mAssetsTable " + keyCrc);
            }
        } else {
            UtilLog.d("laya", "==============geturl  web " + key + " not in mFileTable " + keyCrc);
            // Paths missing from the file table are never pre-downloaded.
            if (pre) {
                return null;
            }
        }

        // Registers the path with addProgressUrl before queuing, so startLoad waits for it. The
        // returned response is a placeholder, since gameResCheck only tests for non-null.
        if (pre) {
            Uri uri = Uri.parse(mRawPath + key);
            String realPath = uri.getEncodedPath();
            HttpClient.getInstance().addProgressUrl(realPath);
            mExecutor.execute(new DownloadTask(key, dataName, ress_crc, offset));
            return new GlobalWebResponse(getMime(key), Status.UNSUPPORTED_HTTP_VERSION);
        }

        UtilLog.d("laya", "==============geturl  web " + dataName + " " + mRawPath + key);

        // Synchronous fetch for a request that neither cache could serve.
        Response response = HttpClient.getInstance().ResponseGet(mRawPath + key);
        if (response == null || response.body() == null || response.code() < 200 || response.code() >= 300) {
            UtilLog.d("laya", "==============geturl  web " + dataName + " " + key + " " + (response != null ? response.code() : 0));
            if (response != null && response.body() != null) {
                response.close();
            }
            return new GlobalWebResponse(getMime(key), Status.NOT_FOUND);
        }

        ResponseBody body = response.body();
        if (body == null) {
            return null;
        }
        byte[] data = null;
        try {
            data = body.bytes();
        } catch (IOException e) {
            UtilLog.e("laya", "checkRes getret error1 " + e.getMessage());
            Sentry.captureException(e);
            e.printStackTrace();
        }
        if (data == null) {
            return new GlobalWebResponse(getMime(key), Status.NOT_FOUND);
        }
        UtilLog.d("laya", "==============geturl  web " + dataName + " " + key + " " + response.code());
        if (key.contains("app.native.config")) {
            UtilLog.d("laya", "==============geturl  web " + new String(data));
        }

        // Only paths present in the file table are stored. The body is written under a temporary
        // name and renamed, so files/game never holds a partial file under the final name.
        if (dataName.length() > 0) {
            File file = new File(mAct.getFilesDir().getAbsolutePath(), "game/" + dataName + "-" + System.nanoTime());
            boolean renamed;
            try {
                BufferedSink sink = Okio.buffer(Okio.sink(file));
                sink.write(data);
                sink.close();
                renamed = file.renameTo(new File(mAct.getFilesDir().getAbsolutePath(), "game/" + dataName));
                if (!renamed) {
                    UtilLog.e("laya", "innerCheck rename error " + file.getPath());
                    if (!file.delete()) UtilLog.e("laya", "innerCheck delete tmp error " + file.getPath());
                } else {
                    mDataTable.put(dataName, "");
                }
            } catch (IOException e) {
                UtilLog.e("laya", "downloadFile error1 " + e.getMessage());
                Sentry.captureException(e);
                e.printStackTrace();
                // An empty crc makes localBufferOffset leave out ETag and Last-Modified for this
                // response.
                ress_crc = "";
            }
        }
        // The body is served from memory with the same range handling as localFileOffset.
        return localBufferOffset(getMime(key), data, offset, data.length, ress_crc);
    }
}
