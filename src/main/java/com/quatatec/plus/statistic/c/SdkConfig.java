/*
 * Static, volatile app-level settings. preInit fills packageName, appVersion and appVersionCode
 * from the package manager, and UuidParamsFactory copies appId, packageName and appVersion into
 * the uuid request.
 */
package com.quatatec.plus.statistic.c;

/**
 * The app's analytics identity and switches.
 */
public final class SdkConfig {

    public static volatile String appId;
    public static volatile String marketName;
    public static volatile String productName;
    public static volatile String channelName;
    public static volatile String packageName;
    public static volatile String appVersion;
    public static volatile String appVersionCode;
    /** Debug upload mode: plain (unencrypted) uploads and the test uuid address. */
    public static volatile boolean debugMode;
}
