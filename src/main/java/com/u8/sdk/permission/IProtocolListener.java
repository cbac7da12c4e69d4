/*
 * Callback reporting whether the user agreed to or declined the protocol, with the activity that
 * showed it.
 */
package com.u8.sdk.permission;

import android.app.Activity;

public interface IProtocolListener {
    void onAgreed(Activity context);
    void onDissagreed(Activity context);
}
