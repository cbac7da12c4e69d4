/*
 * Builds one analytics event as a flat JSON object. The constructor stamps the time, type, code,
 * platform, app version and SDK version. Callers then add fields through the typed put methods,
 * put(map) or putExtra_Event_Map, and toJsonString serializes the result. Every write goes through
 * put(key, value), which drops null keys and values, so a later put of an existing key replaces
 * the earlier value.
 */
package com.quatatec.plus.statistic.bean;

import android.text.TextUtils;

import com.quatatec.plus.statistic.core.AppInfo;
import com.quatatec.plus.statistic.util.Logger;
import com.quatatec.plus.statistic.util.TimeUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class XNEventBean {

    /**
     * Holds the event fields and is created lazily by getJsonObject. If it is set to null from
     * outside, the next access starts an empty object without the constructor fields.
     */
    public JSONObject jsonObject = null;

    private JSONObject getJsonObject() {
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }

        return jsonObject;
    }

    /**
     * A null event_type or event_code is skipped by put, so that key is absent and its getter
     * returns an empty string.
     */
    public XNEventBean(String event_type, String event_code) {
        // 事件时间
        put("ts", TimeUtils.formatTime(System.currentTimeMillis()));

        // 事件类型
        put("event_type", event_type);

        // 事件编码
        put("event_code", event_code);

        // app类型
        put("page_type", "android");

        // app版本号
        put("app_version", AppInfo.getVersion());                   

        // sdk版本号
        put("sdk_version", "1.0.1.015");
    }

    public String get(String key) {
        // optString yields an empty string for a missing key and the string form of a non-string
        // value, such as a long duration.
        return getJsonObject().optString(key);
    }

    public String getEvent_code() {
        return get("event_code");
    }

    public String getEvent_type() {
        return get("event_type");
    }


    /**
     * Returns false for the listed standard field names and true for every other key;
     * putExtra_Event_Map uses true to route a key into the nested extra map instead of the top
     * level.
     */
    public boolean isExtraEvent(String key) {
        switch (key) {
            case "event_name":
            case "module_id":
            case "app_duration":
            case "loading_time":
            case "page_id":
            case "source_page_id":
            case "browse_time":
            case "permission":
            case "permission_result":
            case "page_title":
            case "element_position":
            case "element_content":
            case "element_type":
            case "ad_position":
            case "ad_id":
            case "ad_name":
            case "ad_session_id":
            case "ad_type":
            case "ad_content_type":
            case "ad_request_type":
            case "ad_rank":
            case "ad_tittle":
            case "ad_agency":
            case "request_result":
            case "ad_request_duration":
            case "url":
            case "ad_click_type":
            case "request_time":
            case "gold_number":
            case "alive_duration_hour":
                return false;
        }

        return true;
    }


    public void putEvent_name(String event_name) {
        put("event_name", event_name);
    }

    public void putModule_name(String module_id) {
        put("module_id", module_id);
    }

    public void putApp_duration(long app_duration) {
        put("app_duration", app_duration);
    }

    public void putAlive_duration_hour(long alive_duration_hour) {
        put("alive_duration_hour", alive_duration_hour);
    }

    public void putLoading_time(long loading_time) {
        put("loading_time", loading_time);
    }

    public void putPage_id(String page_id) {
        put("page_id", page_id);
    }

    public void putSource_page_id(String source_page_id) {
        put("source_page_id", source_page_id);
    }

    public void putBrowse_time(long browse_time) {
        put("browse_time", browse_time);
    }

    /**
     * Example: with map {page_id=p1, color=red, event_type=x}, page_id is written at the top level
     * and color goes into extra_event_map. event_type is dropped because the constructor already
     * set it at the top level. A null or empty map still writes an empty extra_event_map, and each
     * call replaces the previous one.
     */
    public void putExtra_Event_Map(HashMap<String, Object> map) {
        JSONObject extraEventMap = new JSONObject();
        if (map != null && map.size() > 0) {
            Set<String> keys = map.keySet();
            Iterator<String> iterator = keys.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Null or empty keys are skipped entirely.
                if (!TextUtils.isEmpty(key)) {
                    try {
                        if (isExtraEvent(key)) {
                            // An unlisted key that already exists at the top level is not copied
                            // into the extra map, so only the top-level value is kept.
                            boolean has = getJsonObject().has(key);
                            Logger.debug("putExtra_Event_Map" + has + "++++key=" + key);
                            if (has == false) {
                                extraEventMap.put(key, map.get(key));
                            }
                        } else {
                            // Listed standard keys overwrite any existing top-level value.
                            put(key, map.get(key));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        put("extra_event_map", extraEventMap);
    }


    /**
     * A JSONException, which org.json throws for example for a NaN or infinite double, is printed
     * and leaves the field unchanged.
     */
    public void put(String key, Object value) {
        if (key != null && value != null) {
            try {
                getJsonObject().put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies every entry through put without the standard-field filter, so any key lands at the
     * top level and may overwrite constructor fields such as ts.
     */
    public void put(HashMap<String, Object> map) {
        if (map != null && map.size() > 0) {
            Set<String> keys = map.keySet();
            Iterator<String> iterator = keys.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                put(key, map.get(key));
            }
        }
    }

    public String toJsonString() {
        // Serializes the current fields as compact JSON; later puts change what the next call
        // returns.
        return getJsonObject().toString();
    }
}
