package com.u8.sdk.verify;

/**
 * Result of upgrading a guest account; handed to U8Visitor's listener as it is.
 */
public class UVisitorUpgradeResult {
}
