/*
 * Callbacks through which U8Platform reports to the game. It calls onInitResult, onLoginResult and
 * onPayResult synchronously, and it calls onDestroy from the activity callback set in its
 * constructor.
 */
package com.u8.sdk.platform;

import com.u8.sdk.ProductQueryResult;
import com.u8.sdk.U8Order;
import com.u8.sdk.verify.URealNameInfo;
import com.u8.sdk.verify.UToken;

import java.util.List;

/**
 * What U8Platform reports to the game. Codes: init 1 success, 2 failure; login 4 success with a
 * token, 5 failure; pay 10 success, 11 failure.
 */
public interface U8InitListener {

    void onInitResult(int code, String msg);

    /**
     * token is null when code is 5.
     */
    void onLoginResult(int code, UToken token);

    void onSwitchAccount(UToken token);

    void onLogout();

    void onPayResult(int code, String msg);

    void onSinglePayResult(int code, U8Order order);

    void onProductQueryResult(List<ProductQueryResult> list);

    void onRealnameResult(URealNameInfo info);

    void onResult(int code, String msg);

    void onDestroy();

    void onDisplayAnnouncement();
}
