/*
 * Gives the SDK wrapper one shared XNPlusApi instance. It is created lazily under a class lock
 * with a second null check. Its getTag answers XNPlusTag.TAG_BIG_DATA.
 */
package com.u8.sdk;

import com.quatatec.plus.statistic.plus.XNPlusApi;
import com.quatatec.plus.statistic.plus.XNPlusTag;

/**
 * NiuData 业务的封装
 *
 */
public class NiuDataPlusAPI extends XNPlusApi {

    private static volatile NiuDataPlusAPI sInstance = null;

    /**
     * 提供一个全局的静态方法
     */
    public static NiuDataPlusAPI getInstance() {
        if (sInstance == null) {
            synchronized (NiuDataPlusAPI.class) {
                if (sInstance == null) {
                    sInstance = new NiuDataPlusAPI();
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
