/*
 * Gives one shared XNPlusApi instance, created on first use under double-checked locking, that
 * reports under TAG_BIG_DATA.
 */
package com.quatatec.plus.statistic.plus;

/**
 * The SDK's own XNPlus API instance.
 */
public class ProjectXNPlusAPI extends XNPlusApi {

    /**
     * Volatile, so the unlocked read in getInstance never sees a half-built instance.
     */
    private static volatile ProjectXNPlusAPI sInstance = null;

    public static ProjectXNPlusAPI getInstance() {
        if (sInstance == null) {
            synchronized (ProjectXNPlusAPI.class) {
                if (sInstance == null) {
                    sInstance = new ProjectXNPlusAPI();
                }
            }
        }
        return sInstance;
    }

    @Override
    public XNPlusTag getTag() {
        return XNPlusTag.TAG_BIG_DATA;
    }
}
