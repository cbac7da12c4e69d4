/*
 * Immutable login result with a numeric id, a channel user id and a token. U8Platform.login passes
 * it to onLoginResult with code 4, and a null token stands for a failed channel login.
 */
package com.u8.sdk.verify;

/**
 * The account that a channel login gives: numeric user id, the channel's own user id and the
 * login token.
 */
public class UToken {

    private final int userID;
    private final String sdkUserID;
    private final String token;

    public UToken(int userID, String sdkUserID, String token) {
        this.userID = userID;
        this.sdkUserID = sdkUserID;
        this.token = token;
    }

    public int getUserID() {
        return userID;
    }

    public String getSdkUserID() {
        return sdkUserID;
    }

    public String getToken() {
        return token;
    }
}
