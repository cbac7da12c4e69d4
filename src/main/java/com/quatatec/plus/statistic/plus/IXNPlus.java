/*
 * Declares the event calls and device-id getters of an XNPlus API instance. getTag names the
 * business line the instance reports for; ProjectXNPlusAPI returns TAG_BIG_DATA. Each event method
 * takes its extra fields as a HashMap, and the id getters return their values as strings.
 */
package com.quatatec.plus.statistic.plus;

import com.quatatec.plus.statistic.utils.XNPermissionType;

import java.util.HashMap;

/**
 * Event and device-id API of the SDK; XNPlusApi implements it and subclasses give the tag.
 */
public interface IXNPlus {

    XNPlusTag getTag();

    void onRegister(HashMap<String, Object> extra);

    void onLogin(HashMap<String, Object> extra);

    void onShow(String eventCode, HashMap<String, Object> extra);

    void onSlide(String eventCode, HashMap<String, Object> extra);

    void onClick(String eventCode, HashMap<String, Object> extra);

    /**
     * Grant event built from an XNPermissionType, which carries the permission type and its
     * description, together with whether the permission was granted; the overload below also takes
     * extra fields.
     */
    void onGrand(XNPermissionType permissions, boolean permissionResult);

    void onGrand(XNPermissionType permissions, boolean permissionResult, HashMap<String, Object> extra);

    /**
     * Deprecated; the two forms above take the permission and its result as typed arguments.
     */
    @Deprecated
    void onGrand(HashMap<String, Object> extra);

    void onRealTime(String eventCode, HashMap<String, Object> extra);

    void onCustom(String eventCode, HashMap<String, Object> extra);

    void onPaySuccess(float payAmount, HashMap<String, Object> extra);

    void onAdRequest(HashMap<String, Object> extra);

    void onAdRequestResult(HashMap<String, Object> extra);

    void onAdShow(HashMap<String, Object> extra);

    void onAdClose(HashMap<String, Object> extra);

    void onAdFinish(HashMap<String, Object> extra);

    void onAdClick(HashMap<String, Object> extra);

    void onMonitorStart(String moduleName);

    void onMonitorEnd(String moduleName, HashMap<String, Object> extra);

    void onViewPageStart(String pageId);

    void onViewPageEnd(String pageId, String sourcePageId, HashMap<String, Object> extra);

    String getXNDeviceId();

    String getAndroidId();

    String getUuid();

    String getOldUuid();

    String getOaid();

    String getSmDeviceId();

    String getCdid();

    String getDeviceJson();
}
