/*
 * Declares what a statistics plugin receives: level and task progress, payment requests and
 * payments, virtual item purchase, use and bonus, login state, level-ups and free-form events.
 * isSupportMethod from IPlugin says which of these a plugin handles.
 */
package com.u8.sdk;

import org.json.JSONObject;

/**
 * Statistics plugin, driven by U8Analytics.
 */
public interface IAnalytics extends IPlugin {

    void initSDK();

    void startLevel(String levelName);

    void failLevel(String levelName);

    void finishLevel(String levelName);

    void startTask(String taskID, String taskName);

    void failTask(String taskID);

    void finishTask(String taskID);

    void payRequest(String orderID, String iapID, double currencyAmount, String currencyType);

    void pay(String iapID, double currencyAmount, int virtualAmount);

    void buy(String item, int itemNum, double priceInVirtualCurrency);

    void use(String item, int itemNum, double priceInVirtualCurrency);

    void bonus(String item, int itemNum, double priceInVirtualCurrency, int triggerType);

    void login(String userId);

    void logout();

    void levelup(int newLevel);

    /**
     * Two forms of the extra-data report: one keyed by an event key and value, the other by a
     * numeric type, both with JSON data.
     */
    void submitExtraData(String eventKey, String eventValue, JSONObject data);

    void submitExtraData(int type, JSONObject data);

    void trackEvent(String eventKey, String eventValue, JSONObject data);
}
