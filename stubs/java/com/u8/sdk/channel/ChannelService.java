/*
 * STAND-IN for the channel's account and payment service (sign-in and billing are not rebuilt
 * here). Login gives a guest account computed from the device's SSID; pay answers unpaid unless a
 * test calls setPaid(true); real-name registration answers not verified; role reports are kept
 * as the service received them.
 */
package com.u8.sdk.channel;

import com.u8.sdk.PayParams;
import com.u8.sdk.UserExtraData;
import com.u8.sdk.verify.UToken;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class ChannelService {

    private static ChannelService instance;

    private boolean paid = false;
    private PayParams lastPay;
    private UserExtraData lastRoleData;

    public static ChannelService getInstance() {
        if (instance == null) {
            instance = new ChannelService();
        }
        return instance;
    }

    /**
     * Null when there is no SSID to make a guest from.
     */
    public UToken login(String ssid) {
        if (ssid == null || ssid.isEmpty()) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(("guest:" + ssid).getBytes(StandardCharsets.UTF_8));
            StringBuilder token = new StringBuilder();
            for (byte b : digest) {
                token.append(String.format("%02x", b));
            }
            int userId = ((digest[0] & 0x7f) << 24) | ((digest[1] & 0xff) << 16) | ((digest[2] & 0xff) << 8) | (digest[3] & 0xff);
            return new UToken(userId, "guest_" + ssid, token.toString());
        } catch (Exception e) {
            return null;
        }
    }

    public boolean pay(PayParams params) {
        lastPay = params;
        return paid;
    }

    /** For tests only: makes later payments succeed. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public PayParams getLastPay() {
        return lastPay;
    }

    /**
     * The service opens no registration page, so the user stays not verified.
     */
    public boolean realNameRegister(String ssid) {
        return false;
    }

    public void submitExtraData(UserExtraData data) {
        lastRoleData = data;
    }

    public UserExtraData getLastRoleData() {
        return lastRoleData;
    }
}
