/*
 * Lets the game's own Application logic run inside U8Application, which creates it by reflection
 * from U8_APPLICATION_PROXY_NAME and forwards these four calls. An implementation therefore needs
 * a public no-argument constructor.
 */
package com.u8.sdk;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The game's own Application logic, named in the settings and driven by U8Application.
 */
public interface IApplicationListener {

    void onProxyCreate();

    void onProxyAttachBaseContext(Context base);

    void onProxyConfigurationChanged(Configuration newConfig);

    void onProxyTerminate();
}
