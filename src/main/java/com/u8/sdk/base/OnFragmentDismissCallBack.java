/*
 * Declares one no-argument callback, onDismiss, for listeners to implement.
 */
package com.u8.sdk.base;

public interface OnFragmentDismissCallBack {
    /**
     * 回调
     */
    public void onDismiss();
}
