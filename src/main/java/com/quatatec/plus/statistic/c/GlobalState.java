/*
 * Keeps the device's identifiers in static volatile fields, so any thread sees the latest write.
 * The instance methods are only a view onto those fields through Holder.INSTANCE. Most getters
 * return their field as it is, while getAndroidId and getImeiOriginal fill theirs from the system
 * on demand. They do so only while the field is empty and an application is bound in
 * ConfigManager.
 */
package com.quatatec.plus.statistic.c;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quatatec.plus.statistic.core.ConfigManager;
import com.quatatec.plus.statistic.core.LocalIdStore;

/**
 * The device's identity as the SDK knows it. The fields are static, so GlobalState.field and
 * GlobalState.Holder.INSTANCE.field reach the same value.
 */
public final class GlobalState {

    public static volatile String ssid;
    public static volatile String uuid;
    public static volatile String smDeviceId;
    public static volatile String localDeviceId;
    public static volatile String oaid;
    public static volatile String cdid;
    /**
     * What getOldUuid returns and what the uuid request sends as old_uuid.
     */
    public static volatile String oldUuidInner;
    public static volatile String imei;
    public static volatile String imeiOriginal;
    public static volatile String androidId;
    public static volatile String simOperatorName;
    public static volatile String smBoxId;
    public static volatile String ip;

    /**
     * The instance is created when Holder is first used; it has no fields of its own, so it adds
     * no state.
     */
    public static final class Holder {
        public static final GlobalState INSTANCE = new GlobalState();
    }

    public String getUuid() {
        return uuid;
    }

    public String getOldUuid() {
        return oldUuidInner;
    }

    public String getSmDeviceId() {
        return smDeviceId;
    }

    public String getLocalDeviceId() {
        return localDeviceId;
    }

    /**
     * The XN device id is the local device id itself, with no transformation.
     */
    public String getXNDeviceId() {
        return getLocalDeviceId();
    }

    public String getImei() {
        return imei;
    }

    public String getAndroidId() {
        Context context = ConfigManager.getInstance().application;
        // Read again on every call while the field is empty, so a call before preInit returns the
        // empty value and a later call fills it.
        if (TextUtils.isEmpty(androidId) && context != null) {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    /** The raw IMEI, readable only with the phone permission; "" otherwise. */
    public String getImeiOriginal() {
        Context context = ConfigManager.getInstance().application;
        // Without the permission the system is never asked. An empty result is not cached, so the
        // read is tried again on each call.
        if (TextUtils.isEmpty(imeiOriginal) && context != null && LocalIdStore.canReadPhoneState()) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                imeiOriginal = tm.getImei();
            } catch (Exception e) {
                imeiOriginal = "";
            }
        }
        // A null from TelephonyManager becomes "", so callers never get null from this getter.
        return imeiOriginal == null ? "" : imeiOriginal;
    }
}
