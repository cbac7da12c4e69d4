/*
 * Hook a host activity calls instead of its default back-key handling.
 */
package com.u8.sdk.base;

public interface BackHandledInterface {
    void onSdkBackPressed();
}
