package com.u8.sdk.permission;

/**
 * One permission that the app asks for, as listed to the privacy prompt.
 */
public class U8PermissionInfo {
}
