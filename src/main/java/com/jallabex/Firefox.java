/*
 * Lazily created singleton whose methods have no behavior: checkFirefox always returns false,
 * fakeFirefox always returns true, and loading, creating, tearing down and messaging return
 * without doing anything.
 */
package com.jallabex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.widget.RelativeLayout;

import org.json.JSONObject;

public class Firefox {
    @SuppressLint("StaticFieldLeak")
    private static Firefox ms_sdk = null;

    /**
     * Not synchronized, so two threads calling this at the same moment on first use could each
     * create an instance; after that, every call returns the stored one.
     */
    public static Firefox getInstance() {
        if (ms_sdk == null) {
            ms_sdk = new Firefox();
        }
        return ms_sdk;
    }

    public boolean checkFirefox() {
        return false;
    }

    public boolean fakeFirefox() {
        return true;
    }

    public void loadUri(String uri) {
    }

    public void create(Activity activity, FirefoxListener listener, RelativeLayout firePanelContainer) {
    }

    public void destory() {
    }

    public void postMessage(JSONObject message) {
    }
}
