/*
 * Lists the activity lifecycle and result calls that U8SDK passes on to every callback added with
 * setActivityCallback, in the order they were added.
 */
package com.u8.sdk;

import android.content.Intent;

/**
 * Activity lifecycle calls that U8SDK forwards to each registered callback.
 */
public interface IActivityCallback {

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);

    void onPause();

    void onResume();

    void onStart();

    void onStop();

    void onRestart();

    void onDestroy();

    void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults);
}
