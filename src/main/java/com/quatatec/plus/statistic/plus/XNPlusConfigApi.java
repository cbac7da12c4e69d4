/*
 * Offers a chainable configuration facade for the statistics SDK: each setter writes into the
 * shared ConfigInfo held by ConfigManager, into static fields of SdkConfig or GlobalState, or into
 * both, and then returns this. Callback setters append to lists owned by AddParametersRegistry and
 * EventReporter. These lists are created on first use, and a callback already present is not added
 * again. preInit and init pass the Application on to ConfigManager, and build runs preInit and
 * then init in one chained call.
 */
package com.quatatec.plus.statistic.plus;

import android.app.Application;
import android.text.TextUtils;

import com.quatatec.plus.statistic.core.LocalIdStore;
import com.quatatec.plus.statistic.c.SdkConfig;
import com.quatatec.plus.statistic.c.GlobalState;
import com.quatatec.plus.statistic.registry.AddParametersRegistry;
import com.quatatec.plus.statistic.e.EventReporter;
import com.quatatec.plus.statistic.core.ConfigInfo;
import com.quatatec.plus.statistic.core.ConfigManager;
import com.quatatec.plus.statistic.util.Logger;
import com.quatatec.plus.statistic.observer.AddParametersCallBack;
import com.quatatec.plus.statistic.observer.XNInitCallBack;

import java.util.ArrayList;
import java.util.List;

public final class XNPlusConfigApi {

    public static volatile XNPlusConfigApi sInstance;

    /**
     * Lazily creates the single instance with double-checked locking. The volatile field lets a
     * thread that skips the lock see a fully built object.
     */
    public static XNPlusConfigApi getInstance() {
        if (sInstance == null) {
            synchronized (XNPlusConfigApi.class) {
                if (sInstance == null) {
                    sInstance = new XNPlusConfigApi();
                }
            }
        }
        return sInstance;
    }

    /**
     * Only reached through setUploadUrlMode, which also switches logging and debug mode to match
     * the mode.
     */
    private XNPlusConfigApi setUploadMode(XNPlusUploadMode mode) {
        ConfigManager.getInstance().uploadMode = mode;//设置自定义报送地址模式
        return this;
    }

    public XNPlusConfigApi setAddParametersCallBack(AddParametersCallBack callBack) {
        AddParametersRegistry registry = AddParametersRegistry.getInstance();
        // A null callback is ignored. Duplicates are detected with contains, so it goes by equals
        // rather than identity.
        if (callBack != null) {
            if (registry.callBacks != null) {
                // 已注册过的回调不重复添加
                if (registry.callBacks.contains(callBack)) {
                    return this;
                }
            } else {
                registry.callBacks = new ArrayList<>();
            }
            registry.callBacks.add(callBack);
        }
        return this;
    }

    public XNPlusConfigApi setAppId(String appId) {
        getConfigInfo().appId = appId;
        // Stored in both places so readers of ConfigInfo and readers of the static SdkConfig field
        // see the same id.
        SdkConfig.appId = appId;
        return this;
    }

    public XNPlusConfigApi setBlacklistActivity(List<Class> blacklist) {
        getConfigInfo().blacklistActivity = blacklist;
        return this;
    }

    public XNPlusConfigApi setChannelName(String channelName) {
        SdkConfig.channelName = channelName;
        return this;
    }

    public XNPlusConfigApi setLatitude(String latitude) {
        getConfigInfo().latitude = latitude;
        return this;
    }

    public XNPlusConfigApi setLongitude(String longitude) {
        getConfigInfo().longitude = longitude;
        return this;
    }

    public XNPlusConfigApi setMarketName(String marketName) {
        getConfigInfo().marketName = marketName;
        SdkConfig.marketName = marketName;
        return this;
    }

    public XNPlusConfigApi setProductName(String productName) {
        SdkConfig.productName = productName;
        return this;
    }

    public XNPlusConfigApi setSSID(String ssid) {
        GlobalState.ssid = ssid;
        return this;
    }

    /**
     * smAppId is always written, falling back to "default" when null or empty. Organization and
     * key are written only when both are non-empty. For example, ("org", "", null) sets smAppId to
     * "default" but keeps the earlier organization and key.
     */
    public XNPlusConfigApi setSmantifraudId(String organization, String publicKey,
            String smAppId) {
        String defaultSmAppId = "default";
        if (TextUtils.isEmpty(smAppId)) {
            Logger.info("smAppId为空，默认为：" + defaultSmAppId);
            getConfigInfo().smAppId = defaultSmAppId;
        } else {
            Logger.info("smAppId为：" + smAppId);
            getConfigInfo().smAppId = smAppId;
        }
        if (TextUtils.isEmpty(organization)) {
            Logger.warn("smorganization为空：" + organization);
            return this;
        }
        if (TextUtils.isEmpty(publicKey)) {
            Logger.warn("smpublicKey为空：" + publicKey);
            return this;
        }
        getConfigInfo().smOrganization = organization;
        getConfigInfo().smPublicKey = publicKey;
        return this;
    }

    public XNPlusConfigApi setUa(String ua) {
        getConfigInfo().ua = ua;
        return this;
    }


    public XNPlusConfigApi setUploadUrlMode(XNPlusUploadMode mode) {
        // A null mode only logs a warning and changes nothing.
        if (mode == null) {
            Logger.warn("牛数plus 设置地址为空，请设置测试或者正式环境地址");
            return this;
        }

        // Debug mode forces logging on. A mode other than debug or release falls through with no
        // change.
        if (mode == XNPlusUploadMode.MODE_DEBUG) {
            getConfigInfo().setLogEnabled(true);
            SdkConfig.debugMode = true;
            setUploadMode(mode);
        } else if (mode == XNPlusUploadMode.MODE_RELEASE) {
            setUploadMode(mode);
            // Release mode turns logging on only if ConfigManager allows reading the stored
            // "xn_key_open_log" flag and that flag is true. A missing flag counts as false.
            if (ConfigManager.getInstance().readStoredLogFlag) {
                boolean openLog = LocalIdStore.getStorage()
                        .decodeBool("xn_key_open_log", false);
                getConfigInfo().setLogEnabled(openLog);
            } else {
                getConfigInfo().setLogEnabled(false);
            }
            SdkConfig.debugMode = false;
        }
        return this;
    }

    public XNPlusConfigApi setUserId(String userId) {

        getConfigInfo().userId = userId;
        return this;
    }

    /**
     * If ConfigInfo is present and already initialized, onSuccess fires at once on the caller's
     * thread and the callback is not stored. Otherwise, including when ConfigInfo is null, it is
     * queued in EventReporter's list without duplicates.
     */
    public XNPlusConfigApi setXNInitCallBack(XNInitCallBack callBack) {
        ConfigInfo configInfo = ConfigManager.getInstance().getConfigInfo();
        boolean initialized = configInfo != null && configInfo.initialized;
        if (initialized) {
            if (callBack != null) {
                callBack.onSuccess();
            }
        } else {
            EventReporter reporter = EventReporter.getInstance();
            if (callBack != null) {
                if (reporter.callBacks != null) {
                    // 已注册过的回调不重复添加
                    if (reporter.callBacks.contains(callBack)) {
                        return this;
                    }
                } else {
                    reporter.callBacks = new ArrayList<>();
                }
                reporter.callBacks.add(callBack);
            }
        }
        return this;
    }

    /**
     * Public, so extra instances can be made. They hold no state of their own and act on the same
     * ConfigManager singleton.
     */
    public XNPlusConfigApi() {
    }

    /**
     * Fetched anew on every call, so a setter always writes into whatever ConfigInfo ConfigManager
     * currently holds.
     */
    private ConfigInfo getConfigInfo() {
        return ConfigManager.getInstance().getConfigInfo();
    }

    @Deprecated
    public void build(Application application) {
        if (application != null) {
            ConfigManager.getInstance().preInit(application).init(application);
        }
    }

    /**
     * Unlike build and preInit, passes the application on without a null check.
     */
    public void init(Application application) {
        ConfigManager.getInstance().init(application);
    }

    public void preInit(Application application) {
        if (application != null) {
            ConfigManager.getInstance().preInit(application);
        }
    }
}
