/*
 * Adapts the IAnalytics plugin interface to NiuDataAndNiuDataPlusSDK by forwarding calls to its
 * shared singleton. Init, pay, login, logout, level-up, both submitExtraData forms and trackEvent
 * are forwarded; the level, task, payRequest, buy, use and bonus methods do nothing. Constructing
 * the adapter registers the permission-result callback through onGrand. initSDK then completes the
 * statistics setup, unless the SDK's agreement listener has already done so.
 */
package com.u8.sdk;

import android.app.Activity;

import org.json.JSONObject;

public class NiuDataAndNiuDataPlusAnalytics implements IAnalytics {


    /**
     * The context argument is not used; the constructor only installs the permission-result
     * callback.
     */
    public NiuDataAndNiuDataPlusAnalytics(Activity context){
        NiuDataAndNiuDataPlusSDK.getInstance().onGrand();
    }

    @Override
    public void initSDK() {
        NiuDataAndNiuDataPlusSDK.getInstance().initSDK();
    }

    @Override
    public void startLevel(String levelName) {

    }

    @Override
    public void failLevel(String levelName) {

    }

    @Override
    public void finishLevel(String levelName) {

    }

    @Override
    public void startTask(String taskID, String taskName) {

    }

    @Override
    public void failTask(String taskID) {

    }

    @Override
    public void finishTask(String taskID) {

    }

    @Override
    public void payRequest(String orderID, String iapID, double currencyAmount, String currencyType) {

    }

    /**
     * The iapID is passed into the SDK method's orderID parameter, so it is what gets reported as
     * orderID alongside virtualAmount.
     */
    @Override
    public void pay(String iapID, double currencyAmount, int virtualAmount) {
        NiuDataAndNiuDataPlusSDK.getInstance().pay(iapID, currencyAmount, virtualAmount);
    }

    @Override
    public void buy(String item, int itemNum, double priceInVirtualCurrency) {

    }

    @Override
    public void use(String item, int itemNum, double priceInVirtualCurrency) {

    }

    @Override
    public void bonus(String item, int itemNum, double priceInVirtualCurrency, int triggerType) {

    }

    @Override
    public void login(String userId) {
        NiuDataAndNiuDataPlusSDK.getInstance().login(userId);
    }

    @Override
    public void logout() {
        NiuDataAndNiuDataPlusSDK.getInstance().logout();
    }

    /**
     * A level-up is reported as the custom event level_up that carries the new level.
     */
    @Override
    public void levelup(int newLevel) {
        NiuDataAndNiuDataPlusSDK.getInstance().levelup(newLevel);
    }

    @Override
    public void submitExtraData(String eventKey, String eventValue, JSONObject data) {
        NiuDataAndNiuDataPlusSDK.getInstance().submitExtraData(eventKey, eventValue, data);
    }

    @Override
    public void submitExtraData(int type, JSONObject data) {
        NiuDataAndNiuDataPlusSDK.getInstance().submitExtraData(type, data);
    }

    @Override
    public void trackEvent(String eventKey, String eventValue, JSONObject data) {
        NiuDataAndNiuDataPlusSDK.getInstance().trackEvent(eventKey, eventValue, data);
    }

    /**
     * Returns true for every name, including the methods whose bodies are empty here.
     */
    @Override
    public boolean isSupportMethod(String name) {
        return true;
    }

}
