/*
 * Turns app-level calls into analytics events. Each reporting method builds an XNEventBean from a
 * category and an event code, attaches the caller's extra map, converts the bean with
 * LocalIdStore.eventToJson, and passes both to EventReporter.report with false as the first
 * argument. Methods that take a code, module name or page id log an error and report nothing when
 * that value is empty. The monitor and page-view pairs share DurationTracker, so a start call with
 * the matching key must come first for the end call to measure a duration. The id getters read
 * GlobalState and return an empty string if the read throws.
 */
package com.quatatec.plus.statistic.plus;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.quatatec.plus.statistic.bean.XNEventBean;
import com.quatatec.plus.statistic.c.GlobalState;
import com.quatatec.plus.statistic.c.SdkConfig;
import com.quatatec.plus.statistic.core.ConfigInfo;
import com.quatatec.plus.statistic.core.ConfigManager;
import com.quatatec.plus.statistic.core.LocalIdStore;
import com.quatatec.plus.statistic.e.EventReporter;
import com.quatatec.plus.statistic.track.DurationTracker;
import com.quatatec.plus.statistic.util.Logger;
import com.quatatec.plus.statistic.utils.XNPermissionType;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * XNPlus
 */
public abstract class XNPlusApi implements IXNPlus {

    /**
     * 用户注册
     */
    @Override
    public final void onRegister(HashMap<String, Object> extra) {
        // Registration goes out as a custom event with a fixed code and a fixed event name. Unlike
        // onPaySuccess, this method does not null-check extra and passes it on as given.
        XNEventBean eventBean = new XNEventBean("custom", "register");
        eventBean.putExtra_Event_Map(extra);
        eventBean.putEvent_name("\u6ce8\u518c");
        // The bean and its JSON form are both passed on, so the bean must be fully filled before
        // eventToJson is called.
        EventReporter.getInstance().report(false, LocalIdStore.eventToJson(eventBean), eventBean);
    }

    /**
     * 用户登录
     */
    @Override
    public final void onLogin(HashMap<String, Object> extra) {
        // Same flow as onRegister, with the login code and its own fixed event name.
        XNEventBean eventBean = new XNEventBean("custom", "login");
        eventBean.putExtra_Event_Map(extra);
        eventBean.putEvent_name("\u767b\u5f55");
        EventReporter.getInstance().report(false, LocalIdStore.eventToJson(eventBean), eventBean);
    }

    /**
     * 展现类事件上报接口
     */
    @Override
    public final void onShow(String eventCode, HashMap<String, Object> extra) {
        // TextUtils.isEmpty is true for both null and "", so either value skips the report and
        // takes the error branch.
        if (!TextUtils.isEmpty(eventCode)) {
            XNEventBean eventBean = new XNEventBean("show", eventCode);
            eventBean.putExtra_Event_Map(extra);
            EventReporter.getInstance().report(false, LocalIdStore.eventToJson(eventBean), eventBean);
        } else {
            Logger.error("\u725b\u6570plus onShow\u4e8b\u4ef6\u4e0a\u62a5\u5931\u8d25\uff1aeventCode\u4e3a\u7a7a");
        }
    }

    /**
     * 滑动类事件上报接口
     */
    @Override
    public final void onSlide(String eventCode, HashMap<String, Object> extra) {
        // Same guard and flow as onShow; only the category differs.
        if (!TextUtils.isEmpty(eventCode)) {
            XNEventBean eventBean = new XNEventBean("slide", eventCode);
            eventBean.putExtra_Event_Map(extra);
            EventReporter.getInstance().report(false, LocalIdStore.eventToJson(eventBean), eventBean);
        } else {
            Logger.error("\u725b\u6570plus onSlide\u4e8b\u4ef6\u4e0a\u62a5\u5931\u8d25\uff1aeventCode\u4e3a\u7a7a");
        }
    }

    /**
     * 点击类事件上报接口
     */
    @Override
    public final void onClick(String eventCode, HashMap<String, Object> extra) {
        // Same guard and flow as onShow, under the click category.
        if (!TextUtils.isEmpty(eventCode)) {
            XNEventBean eventBean = new XNEventBean("click", eventCode);
            eventBean.putExtra_Event_Map(extra);
            EventReporter.getInstance().report(false, LocalIdStore.eventToJson(eventBean), eventBean);
        } else {
            Logger.error("\u725b\u6570plus onClick\u4e8b\u4ef6\u4e0a\u62a5\u5931\u8d25\uff1aeventCode\u4e3a\u7a7a");
        }
    }

    /**
     * 授权事件上报接口
     */
    @Override
    public final void onGrand(XNPermissionType permissions, boolean permissionResult) {
        // Passes a new map so the three-argument overload always has a map to write the permission
        // keys into.
        onGrand(permissions, permissionResult, new HashMap<String, Object>());
    }

    /**
     * 授权事件上报接口
     */
    @Override
    public final void onGrand(XNPermissionType permissions, boolean permissionResult, HashMap<String, Object> extra) {
        // A null extra is replaced before the permission check so the puts below can run. A map
        // supplied by the caller is changed in place and keeps the three permission keys after the
        // call.
        if (extra == null) {
            extra = new HashMap<>();
        }
        // Without a permission type there are no values to add, so the method returns before any
        // event is built.
        if (permissions == null) {
            Logger.error("\u725b\u6570plus onGrand\u4e8b\u4ef6\u4e0a\u62a5\u5931\u8d25\uff1aXNPermissionType\u4e3anull");
            return;
        }
        extra.put("permission", permissions.getPermissionsType());
        // The boolean is sent as a string: true becomes "1" and false becomes "0".
        extra.put("permission_result", permissionResult ? "1" : "0");
        extra.put("permission_description", permissions.getPermissionsDescription());
        // Finishes in the deprecated one-argument onGrand, which may refresh the network type and
        // then sends the grant event. The permission keys therefore travel inside that event's
        // extra map.
        onGrand(extra);
    }

    /**
     * 实时类事件上报接口
     */
    @Override
    public final void onRealTime(String eventCode, HashMap<String, Object> extra) {
        if (!TextUtils.isEmpty(eventCode)) {
            // Among the methods that take an event code, only this one replaces a null extra with
            // an empty map. onShow, onSlide, onClick and onCustom pass it on unchecked.
            if (extra == null) {
                extra = new HashMap<>();
            }
            XNEventBean eventBean = new XNEventBean("real_time", eventCode);
            eventBean.putExtra_Event_Map(extra);
            EventReporter.getInstance().report(false, LocalIdStore.eventToJson(eventBean), eventBean);
        } else {
            Logger.error("\u725b\u6570plus onRealTime\u4e8b\u4ef6\u4e0a\u62a5\u5931\u8d25\uff1aeventCode\u4e3a\u7a7a");
        }
    }

    /**
     * 自定义类事件上报接口
     */
    @Override
    public final void onCustom(String eventCode, HashMap<String, Object> extra) {
        if (!TextUtils.isEmpty(eventCode)) {
            // The caller chooses the code, but the category is fixed to custom. onRegister,
            // onLogin and onPaySuccess use the same category.
            XNEventBean eventBean = new XNEventBean("custom", eventCode);
            eventBean.putExtra_Event_Map(extra);
            EventReporter.getInstance().report(false, LocalIdStore.eventToJson(eventBean), eventBean);
        } else {
            Logger.error("\u725b\u6570plus onCustom\u4e8b\u4ef6\u4e0a\u62a5\u5931\u8d25\uff1aeventCode\u4e3a\u7a7a");
        }
    }

    /**
     * 支付事件上报
     */
    @Override
    public final void onPaySuccess(float payAmount, HashMap<String, Object> extra) {
        // A null map is replaced because three payment keys are written into it. A map supplied by
        // the caller gains these keys and keeps them after the call.
        if (extra == null) {
            extra = new HashMap<>();
        }
        // The amount is stored as a boxed float, not a string, and unit and currency are
        // constants. For example, 12.5f is sent as 12.5 with currency "RMB".
        extra.put("pay_success_amount", payAmount);
        extra.put("unit", "\u5143");
        extra.put("currency", "RMB");
        XNEventBean eventBean = new XNEventBean("custom", "pay_success");
        eventBean.putExtra_Event_Map(extra);
        // Unlike the ad and show events, payment carries a fixed event name in addition to its
        // code.
        eventBean.putEvent_name("\u652f\u4ed8\u6210\u529f");
        EventReporter.getInstance().report(false, LocalIdStore.eventToJson(eventBean), eventBean);
    }

    /**
     * 广告请求
     */
    @Override
    public final void onAdRequest(HashMap<String, Object> extra) {
        // The five ad methods differ only in their event code under the advert category. None of
        // them sets an event name or checks extra for null.
        XNEventBean eventBean = new XNEventBean("advert", "ad_request");
        eventBean.putExtra_Event_Map(extra);
        EventReporter.getInstance().report(false, LocalIdStore.eventToJson(eventBean), eventBean);
    }

    /**
     * 广告请求结果
     */
    @Override
    public final void onAdRequestResult(HashMap<String, Object> extra) {
        XNEventBean eventBean = new XNEventBean("advert", "ad_request_result");
        eventBean.putExtra_Event_Map(extra);
        EventReporter.getInstance().report(false, LocalIdStore.eventToJson(eventBean), eventBean);
    }

    /**
     * 广告展示
     */
    @Override
    public final void onAdShow(HashMap<String, Object> extra) {
        XNEventBean eventBean = new XNEventBean("advert", "ad_show");
        eventBean.putExtra_Event_Map(extra);
        EventReporter.getInstance().report(false, LocalIdStore.eventToJson(eventBean), eventBean);
    }

    /**
     * 广告关闭
     */
    @Override
    public final void onAdClose(HashMap<String, Object> extra) {
        XNEventBean eventBean = new XNEventBean("advert", "ad_close");
        eventBean.putExtra_Event_Map(extra);
        EventReporter.getInstance().report(false, LocalIdStore.eventToJson(eventBean), eventBean);
    }

    /**
     * 广告结束
     */
    @Override
    public final void onAdFinish(HashMap<String, Object> extra) {
        XNEventBean eventBean = new XNEventBean("advert", "ad_finish");
        eventBean.putExtra_Event_Map(extra);
        EventReporter.getInstance().report(false, LocalIdStore.eventToJson(eventBean), eventBean);
    }

    /**
     * 广告点击
     */
    @Override
    public final void onAdClick(HashMap<String, Object> extra) {
        XNEventBean eventBean = new XNEventBean("advert", "ad_click");
        eventBean.putExtra_Event_Map(extra);
        EventReporter.getInstance().report(false, LocalIdStore.eventToJson(eventBean), eventBean);
    }

    /**
     * 开始监测某个模块
     */
    @Override
    public final void onMonitorStart(String moduleName) {
        // The tracker key is "monitor" followed by the module name, so module "feed" uses
        // "monitorfeed". onMonitorEnd must build the same key to read the elapsed time.
        if (!TextUtils.isEmpty(moduleName)) {
            DurationTracker.start("monitor" + moduleName);
        } else {
            Logger.error("\u725b\u6570plus onMonitorStart\u4e8b\u4ef6\u4e0a\u62a5\u5931\u8d25\uff1amoduleName\u4e3a\u7a7a");
        }
    }

    /**
     * 当前模块监控结束
     */
    @Override
    public final void onMonitorEnd(String moduleName, HashMap<String, Object> extra) {
        if (!TextUtils.isEmpty(moduleName)) {
            XNEventBean eventBean = new XNEventBean("monitor", "monitor_end");
            eventBean.putModule_name(moduleName);
            // The duration is read under the same prefixed key. What getDuration returns when no
            // start was recorded is decided by DurationTracker.
            eventBean.putLoading_time(DurationTracker.getDuration("monitor" + moduleName));
            eventBean.putExtra_Event_Map(extra);
            EventReporter.getInstance().report(false, LocalIdStore.eventToJson(eventBean), eventBean);
        } else {
            Logger.error("\u725b\u6570plus onMonitorEnd\u4e8b\u4ef6\u4e0a\u62a5\u5931\u8d25\uff1amoduleName\u4e3a\u7a7a");
        }
    }

    /**
     * onViewPage开始
     */
    @Override
    public final void onViewPageStart(String pageId) {
        // The timer starts before the empty check, so it runs for every pageId, including null and
        // "", even though no event is sent in that case.
        DurationTracker.start(pageId);
        if (!TextUtils.isEmpty(pageId)) {
            XNEventBean eventBean = new XNEventBean("viewpage", "page_start");
            eventBean.putPage_id(pageId);
            EventReporter.getInstance().report(false, LocalIdStore.eventToJson(eventBean), eventBean);
        } else {
            Logger.error("\u725b\u6570plus onViewPage\u4e8b\u4ef6\u4e0a\u62a5\u5931\u8d25\uff1apageId\u4e3a\u7a7a");
        }
    }

    /**
     * onViewPage结束
     */
    @Override
    public final void onViewPageEnd(String pageId, String sourcePageId, HashMap<String, Object> extra) {
        if (!TextUtils.isEmpty(pageId)) {
            XNEventBean eventBean = new XNEventBean("viewpage", "page_end");
            eventBean.putPage_id(pageId);
            // sourcePageId is not checked and is attached as given.
            eventBean.putSource_page_id(sourcePageId);
            // Reads the key that onViewPageStart set with the same page id. Page ids are used
            // without a prefix, while module keys carry "monitor", and both live in one tracker.
            eventBean.putBrowse_time(DurationTracker.getDuration(pageId));
            eventBean.putExtra_Event_Map(extra);
            EventReporter.getInstance().report(false, LocalIdStore.eventToJson(eventBean), eventBean);
        } else {
            Logger.error("\u725b\u6570plus onViewPageEnd\u4e8b\u4ef6\u4e0a\u62a5\u5931\u8d25\uff1apageId\u4e3a\u7a7a");
        }
    }

    /**
     * 获取设备XNDeviceId
     */
    @Override
    public final String getXNDeviceId() {
        try {
            // Any exception raised while reading GlobalState gives "" instead. Whether null can be
            // returned is left to GlobalState.
            return GlobalState.Holder.INSTANCE.getXNDeviceId();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 获取设备AndroidId
     */
    @Override
    public final String getAndroidId() {
        try {
            return GlobalState.Holder.INSTANCE.getAndroidId();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 获取设备Uuid
     */
    @Override
    public final String getUuid() {
        try {
            return GlobalState.Holder.INSTANCE.getUuid();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 获取老的设备Uuid
     */
    @Override
    public final String getOldUuid() {
        try {
            // Returns the stored value unchanged. getOldUuidInner is the variant that fills the
            // value in when it is empty.
            return GlobalState.Holder.INSTANCE.getOldUuid();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 只在内部获取老的设备Uuid，为空时由OAID生成并缓存
     */
    public final String getOldUuidInner() {
        try {
            GlobalState deviceInfo = GlobalState.Holder.INSTANCE;
            // On first use, derives the value from the static oaid and caches it on the shared
            // GlobalState instance, so later calls skip the derivation. If the derived value is
            // empty, the next call derives it again.
            if (TextUtils.isEmpty(deviceInfo.oldUuidInner)) {
                deviceInfo.oldUuidInner = LocalIdStore.deriveOldUuid(deviceInfo.oaid);
            }
            return deviceInfo.oldUuidInner;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 获取设备OAID
     */
    @Override
    public final String getOaid() {
        try {
            // oaid and cdid are static fields on GlobalState, whereas the other ids are read
            // through the Holder instance.
            return GlobalState.oaid;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 获取设备盾SM-DeviceId
     */
    @Override
    public final String getSmDeviceId() {
        try {
            return GlobalState.Holder.INSTANCE.getSmDeviceId();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 获取设备Cdid
     */
    @Override
    public final String getCdid() {
        try {
            return GlobalState.cdid;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 获取设备部分信息JSON
     */
    @Override
    public final String getDeviceJson() {
        // appName stays "" unless the label lookup fully succeeds. A failure in this first try
        // therefore does not stop the JSON from being built.
        String appName = "";
        try {
            Application app = ConfigManager.getInstance().application;
            String packageName = app.getPackageName();
            // Writes the current package name into SdkConfig before app_package_name is
            // read below.
            SdkConfig.packageName = packageName;
            PackageManager pm = app.getPackageManager();
            if (pm != null) {
                PackageInfo pi = pm.getPackageInfo(packageName, 0);
                // A null PackageInfo leaves appName as "". The label is cast to String, so a
                // ClassCastException from a non-String label is caught below and also leaves it
                // "".
                appName = pi == null ? appName : (String) pm.getApplicationLabel(pi.applicationInfo);
            }
        } catch (Exception e) {
            // 获取应用名失败时保持为空字符串
        }
        try {
            // A separate try covers JSON assembly, so any exception here makes the method return
            // "" rather than partial JSON.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("app_name", appName);
            jsonObject.put("app_package_name", SdkConfig.packageName);
            jsonObject.put("market_name", SdkConfig.marketName);
            jsonObject.put("app_id", SdkConfig.appId);
            // The Holder getters are called here without the per-getter fallbacks above, so an
            // exception from any of them sends the whole method to "".
            jsonObject.put("android_id", GlobalState.Holder.INSTANCE.getAndroidId());
            jsonObject.put("imei", GlobalState.Holder.INSTANCE.getImei());
            jsonObject.put("uuid", GlobalState.Holder.INSTANCE.getUuid());
            jsonObject.put("oaid", GlobalState.oaid);
            jsonObject.put("smDeviceId", GlobalState.Holder.INSTANCE.getSmDeviceId());
            jsonObject.put("cdid", GlobalState.cdid);
            jsonObject.put("manufacturer", Build.MANUFACTURER);
            // Null build fields become "UnKnown". Model and brand are also trimmed, while
            // manufacturer is written unchanged.
            jsonObject.put("model", Build.MODEL == null ? "UnKnown" : Build.MODEL.trim());
            jsonObject.put("app_version_name", SdkConfig.appVersion);
            jsonObject.put("app_version_code", SdkConfig.appVersionCode);
            jsonObject.put("os_system", "1");
            jsonObject.put("os_version", Build.VERSION.RELEASE == null ? "UnKnown" : Build.VERSION.RELEASE);
            jsonObject.put("brand", Build.BRAND == null ? "UnKnown" : Build.BRAND.trim());
            return jsonObject.toString();
        } catch (Exception e) {
            // 组装失败时返回空字符串
        }
        return "";
    }

    /**
     * 手动上报授权信息 已废弃 保留做历史兼容
     */
    @Deprecated
    @Override
    public final void onGrand(HashMap<String, Object> extra) {
        // The network type is refreshed only when it can be read, and it is written into the
        // shared ConfigInfo if one exists.
        if (LocalIdStore.canReadNetworkType()) {
            // getNetworkType is called with true, and the result replaces networkType on the
            // shared ConfigInfo for other readers. With no ConfigInfo, the value is only logged.
            String netType = LocalIdStore.getNetworkType(true);
            Logger.debug("\u8bfb\u53d6\u624b\u673aphone\u6388\u6743\u4e4b\u540e \u7f51\u7edc\u7c7b\u578b\u662f" + netType);
            ConfigInfo configInfo = ConfigManager.getInstance().getConfigInfo();
            if (configInfo != null) {
                configInfo.networkType = netType;
            }
        }
        // The event is sent whether or not the network refresh ran, and extra is attached as
        // given.
        XNEventBean eventBean = new XNEventBean("grant", "app_grant");
        eventBean.putEvent_name("\u6388\u6743");
        eventBean.putExtra_Event_Map(extra);
        EventReporter.getInstance().report(false, LocalIdStore.eventToJson(eventBean), eventBean);
    }
}
