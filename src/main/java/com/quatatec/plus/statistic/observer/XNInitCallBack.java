/*
 * Lets the host learn whether SDK init succeeded and how fetching the SmDeviceId ended.
 */
package com.quatatec.plus.statistic.observer;

/**
 * SDK init result, registered through XNPlusConfigApi.setXNInitCallBack.
 */
public interface XNInitCallBack {

    void onSuccess();

    void onFailed(String message);

    void onSmDeviceIdSuccess(String smDeviceId);

    void onSmDeviceIdError(int errorCode);
}
