/*
 * Plain field bag that UuidParamsFactory.build fills and Gson serializes; the public field names
 * are the JSON keys, so renaming a field changes the request body.
 */
package com.quatatec.plus.statistic.bean;

/**
 * Body of the uuid request (serialized with Gson).
 */
public class XNUuidParams {

    public String app_id;
    public String package_name;
    public String app_version;
    public String android_id;
    public String oaid;
    public String imei;
    public String old_uuid;
    public String local_device_id;
    public String sm_device_id;
    public String ssid;
    public String os_system;
    public String os_version;
    public String model;
    public String brand;
}
