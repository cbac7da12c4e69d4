/*
 * Mutable holder of settings and session state, one per ConfigManager. Every field is volatile
 * because the network callback writes here on its own thread while other threads read.
 */
package com.quatatec.plus.statistic.core;

import java.util.List;

/**
 * Settings and session state of the SDK: what XNPlusConfigApi sets here is what the upload
 * carries (user id, location, ua), with the network state the SDK keeps up to date.
 */
public final class ConfigInfo {

    /**
     * Set by ConfigManager.init; the lifecycle callbacks keep counting before this but start no
     * timers until it is true.
     */
    public volatile boolean initialized;
    public volatile boolean logEnabled;
    public volatile String appId;
    public volatile String marketName;
    public volatile String userId;
    public volatile String latitude;
    public volatile String longitude;
    public volatile String ua;
    public volatile String smAppId;
    public volatile String smOrganization;
    public volatile String smPublicKey;
    /**
     * Activities of exactly these classes are left out of the foreground count; subclasses are not
     * matched, since the check uses contains on getClass().
     */
    public volatile List<Class> blacklistActivity;
    /**
     * Written from LocalIdStore.getNetworkType(true) whenever the network callback reports a
     * change.
     */
    public volatile String networkType;
    /** False only after the system reports no active connection. */
    public volatile boolean connected = true;

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }
}
