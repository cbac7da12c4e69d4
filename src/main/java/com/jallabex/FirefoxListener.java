/*
 * Callbacks accepted by Firefox.create: two no-argument readiness signals and one that carries a
 * JSON message.
 */
package com.jallabex;

import org.json.JSONObject;

public interface FirefoxListener {
    void pageReady();
    void extensionReady();
    void nativeCall(JSONObject message);
}
