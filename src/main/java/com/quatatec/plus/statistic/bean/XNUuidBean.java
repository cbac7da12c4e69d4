/*
 * Gson target for the data of a uuid reply: the assigned uuid and the two device ids, each null
 * when the reply lacks it.
 */
package com.quatatec.plus.statistic.bean;

/**
 * The data of a uuid reply.
 */
public class XNUuidBean {

    public String uuid;
    public String smDeviceId;
    public String localDeviceId;

    public String getUuid() {
        return uuid;
    }

    public String getSmDeviceId() {
        return smDeviceId;
    }

    public String getLocalDeviceId() {
        return localDeviceId;
    }
}
