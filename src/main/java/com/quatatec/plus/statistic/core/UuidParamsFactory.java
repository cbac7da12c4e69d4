/*
 * Fills a new XNUuidParams from SdkConfig, GlobalState and android.os.Build at call time. Nothing
 * is cached, so each request or retry sends the current ids.
 */
package com.quatatec.plus.statistic.core;

import android.os.Build;

import com.quatatec.plus.statistic.bean.XNUuidParams;
import com.quatatec.plus.statistic.c.GlobalState;
import com.quatatec.plus.statistic.c.SdkConfig;

/**
 * Builds the uuid request from the app and device identity.
 */
public final class UuidParamsFactory {

    public static XNUuidParams build() {
        GlobalState state = GlobalState.Holder.INSTANCE;
        XNUuidParams params = new XNUuidParams();
        params.app_id = SdkConfig.appId;
        params.package_name = SdkConfig.packageName;
        params.app_version = SdkConfig.appVersion;
        // Goes through the getter, so the Android id is read from the system while still empty;
        // oaid, imei and ssid are read from the fields directly.
        params.android_id = state.getAndroidId();
        params.oaid = GlobalState.oaid;
        params.imei = GlobalState.imei;
        params.old_uuid = state.getOldUuid();
        params.local_device_id = state.getLocalDeviceId();
        params.sm_device_id = state.getSmDeviceId();
        params.ssid = GlobalState.ssid;
        // A fixed value, not read from the device.
        params.os_system = "1";
        params.os_version = Build.VERSION.RELEASE;
        params.model = Build.MODEL;
        params.brand = Build.BRAND;
        return params;
    }
}
