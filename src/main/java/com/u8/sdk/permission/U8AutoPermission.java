/*
 * Lazily created singleton that shows the privacy dialog and fans the user's answer out to two
 * listeners: first the one stored through setmIProtocolListener, if any, then the one passed to
 * init. The dialog always receives an empty permission list.
 */
package com.u8.sdk.permission;

import android.app.Activity;

import com.u8.sdk.U8SDK;

import java.util.ArrayList;

/**
 * The privacy prompt at init. The protocol URL is the U8_PROTOCOL_URL setting; the registered
 * protocol listener hears the user's answer before the caller of init does.
 */
public class U8AutoPermission {

    private static U8AutoPermission instance;

    /**
     * Optional listener; it may be null, and each answer checks for that before forwarding.
     */
    private IProtocolListener mIProtocolListener;

    public static U8AutoPermission getInstance() {
        if (instance == null) {
            instance = new U8AutoPermission();
        }
        return instance;
    }

    public void setmIProtocolListener(IProtocolListener listener) {
        this.mIProtocolListener = listener;
    }

    public String getProtocolUrl() {
        // Read from the SDK params on every call; nothing is cached here.
        return U8SDK.getInstance().getSDKParams().getString("U8_PROTOCOL_URL");
    }

    public void init(Activity activity, final IProtocolListener listener) {
        U8PermissionDialog.showDialog(activity, new ArrayList<U8PermissionInfo>(), new IProtocolListener() {
            @Override
            public void onAgreed(Activity context) {
                if (mIProtocolListener != null) {
                    mIProtocolListener.onAgreed(context);
                }
                // The init caller's listener is called without a null check, so init needs a
                // non-null listener.
                listener.onAgreed(context);
            }

            @Override
            public void onDissagreed(Activity context) {
                if (mIProtocolListener != null) {
                    mIProtocolListener.onDissagreed(context);
                }
                listener.onDissagreed(context);
            }
        });
    }
}
