/*
 * Holds the registered AddParametersCallBack list in one instance created on first use.
 */
package com.quatatec.plus.statistic.registry;

import com.quatatec.plus.statistic.observer.AddParametersCallBack;

import java.util.List;

/**
 * The add-parameter callbacks: registered by XNPlusConfigApi, run by the uploader once per batch.
 */
public final class AddParametersRegistry {

    /**
     * Volatile, so the double-checked read in getInstance sees a fully built registry.
     */
    public static volatile AddParametersRegistry instance;
    /**
     * Null until a writer sets it; nothing in this class assigns it, so readers must handle null.
     */
    public volatile List<AddParametersCallBack> callBacks;

    public static AddParametersRegistry getInstance() {
        if (instance == null) {
            synchronized (AddParametersRegistry.class) {
                if (instance == null) {
                    instance = new AddParametersRegistry();
                }
            }
        }
        return instance;
    }
}
