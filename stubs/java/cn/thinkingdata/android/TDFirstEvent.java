/*
 * A small working replacement for the ThinkingData Android SDK (cn.thinkingdata.android), which is
 * not served. Only the members that the app calls. An event that the collector counts once per
 * first-check id (the device id unless one is set).
 */
package cn.thinkingdata.android;

import org.json.JSONObject;

public class TDFirstEvent {

    final String eventName;
    final JSONObject properties;
    String firstCheckId;

    public TDFirstEvent(String eventName, JSONObject properties) {
        this.eventName = eventName;
        this.properties = properties;
    }

    public void setFirstCheckId(String firstCheckId) {
        this.firstCheckId = firstCheckId;
    }
}
