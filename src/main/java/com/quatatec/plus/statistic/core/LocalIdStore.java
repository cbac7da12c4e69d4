/*
 * Wraps one named SharedPreferences file of the bound application. Every getStorage call makes a
 * new thin wrapper over the same file, so wrappers share nothing beyond it. The static helpers
 * read manifest meta-data, permissions, the network type and the first IPv4 address. The network
 * type is cached in a static field that getNetworkType(true) refreshes. The same helpers also
 * build the app_alive and app_exit events, which they pass to EventReporter.report. getStorage and
 * the permission checks depend on ConfigManager having an application, which preInit provides.
 */
package com.quatatec.plus.statistic.core;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quatatec.plus.statistic.bean.XNEventBean;
import com.quatatec.plus.statistic.e.EventReporter;
import com.quatatec.plus.statistic.util.Md5Util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;

/**
 * The SDK's key-value store (SharedPreferences of the application), with the settings, ids,
 * permissions and network state that the SDK reads, and the app-state events it sends.
 */
public final class LocalIdStore {

    public static final String KEY_LOCAL_DEVICE_ID = "xn_key_local_device_id";
    public static final String KEY_PROCESS_DURATION = "xn_sp_app_progress_duration";
    /**
     * Cache shared by all callers; the network callback in ConfigManager refreshes it on each
     * change, and a non-empty value is reused while refresh is false.
     */
    private static volatile String networkType;

    private final SharedPreferences prefs;

    private LocalIdStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static LocalIdStore getStorage() {
        Application app = ConfigManager.getInstance().application;
        // The same file every time, so a new wrapper still sees every earlier write; Android keeps
        // one SharedPreferences object per name in a process.
        return new LocalIdStore(app.getSharedPreferences("xn_plus_store", Context.MODE_PRIVATE));
    }

    public boolean decodeBool(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public long decodeLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public String decodeString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void encode(String key, long value) {
        // apply writes to disk in the background, while the new value is visible to readers in
        // this process at once.
        prefs.edit().putLong(key, value).apply();
    }

    public void encode(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public static String eventToJson(XNEventBean eventBean) {
        return eventBean == null ? null : eventBean.toJsonString();
    }

    /** Manifest meta-data of the application as a string; "" when absent. */
    public static String getMetaData(String key) {
        try {
            Application app = ConfigManager.getInstance().application;
            ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none; any value type is turned into text
            // with toString, so an integer 5 becomes "5".
            Object value = info.metaData == null ? null : info.metaData.get(key);
            return value == null ? "" : value.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** The collector address, meta-data "xnplus.url". */
    public static String getUrl() {
        return getMetaData("xnplus.url");
    }

    private static boolean granted(String permission) {
        Application app = ConfigManager.getInstance().application;
        // False before an application is bound, so permission-gated reads are skipped then.
        return app != null && app.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean canReadPhoneState() {
        return granted(Manifest.permission.READ_PHONE_STATE);
    }

    /** The mobile generation needs the phone permission. */
    public static boolean canReadNetworkType() {
        return canReadPhoneState();
    }

    /** "wifi", "2g".."5g", "mobile", "none" or "unknown"; refresh reads it again. */
    public static String getNetworkType(boolean refresh) {
        // A cached "wifi" is returned while refresh is false. refresh true always asks the system
        // again and overwrites the cache, even with "none" or "unknown".
        if (!refresh && !TextUtils.isEmpty(networkType)) {
            return networkType;
        }
        String type = "unknown";
        try {
            Application app = ConfigManager.getInstance().application;
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                type = "none";
            } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                type = "wifi";
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                type = mobileGeneration(info.getSubtype());
            }
        } catch (Exception e) {
            type = "unknown";
        }
        networkType = type;
        return type;
    }

    /**
     * Maps a TelephonyManager network subtype to a generation label; for example,
     * NETWORK_TYPE_HSPAP gives "3g" and any subtype not listed gives "mobile".
     */
    private static String mobileGeneration(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4g";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5g";
            default:
                return "mobile";
        }
    }

    /** The old-style uuid: MD5 of the OAID, "" without one. */
    public static String deriveOldUuid(String oaid) {
        // Null and empty OAIDs both give ""; otherwise the value is whatever Md5Util.md5 returns
        // for the OAID.
        return TextUtils.isEmpty(oaid) ? "" : Md5Util.md5(oaid);
    }

    /** The first IPv4 address of a non-loopback interface, "" when there is none. */
    public static String getIp(Context context) {
        try {
            // Walks the interfaces in the order the system lists them and stops at the first
            // match, so when several networks are up the result depends on that order; IPv6
            // addresses are skipped, and a null list throws inside the try, giving "".
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // 无网卡信息时返回空
        }
        return "";
    }

    /** Keeps the local device id; sync writes it at once rather than in the background. */
    public static void save(String localDeviceId, boolean sync) {
        // commit blocks until the id is on disk, for callers that need it written before going on;
        // apply returns at once.
        SharedPreferences.Editor editor = getStorage().prefs.edit().putString(KEY_LOCAL_DEVICE_ID, localDeviceId);
        if (sync) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    /** Sends the whole hours of process time counted so far and keeps the rest. */
    public static void reportProcessDuration() {
        LocalIdStore storage = getStorage();
        long total = storage.decodeLong(KEY_PROCESS_DURATION, 0L);
        // Only whole hours are sent, and the remainder is stored back. For example, 7,500,000 ms
        // sends 2 hours and stores 300,000 ms. A total under one hour sends 0 hours and leaves the
        // stored total unchanged.
        long hours = total / 3600000L;
        XNEventBean eventBean = new XNEventBean("start", "app_alive");
        eventBean.putEvent_name("\u8fdb\u7a0b\u5b58\u6d3b");
        eventBean.putAlive_duration_hour(hours);
        eventBean.putExtra_Event_Map(new HashMap<String, Object>());
        EventReporter.getInstance().report(false, eventToJson(eventBean), eventBean);
        // Written after report, so if the process dies between the two steps, the same hours are
        // sent again next time rather than lost.
        storage.encode(KEY_PROCESS_DURATION, total - hours * 3600000L);
    }

    /** The exit event, sent when the app has stayed in the background. */
    public static void reportExit() {
        // Builds a new event with an empty extra map each time; nothing in the store is read or
        // written.
        XNEventBean eventBean = new XNEventBean("start", "app_exit");
        eventBean.putEvent_name("\u9000\u51fa");
        eventBean.putExtra_Event_Map(new HashMap<String, Object>());
        EventReporter.getInstance().report(false, eventToJson(eventBean), eventBean);
    }
}
