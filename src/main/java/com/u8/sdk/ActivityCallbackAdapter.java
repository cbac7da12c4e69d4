/*
 * Implements every IActivityCallback method as an empty body, so a subclass registered through
 * U8SDK.setActivityCallback overrides only the lifecycle calls it needs and ignores the rest.
 */
package com.u8.sdk;

import android.content.Intent;

/**
 * Empty IActivityCallback, so a callback overrides only the calls it needs.
 */
public class ActivityCallbackAdapter implements IActivityCallback {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Also empty: a subclass that requests permissions must override this to see the result.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
