/*
 * Enumerates the two upload modes the SDK can run in.
 */
package com.quatatec.plus.statistic.plus;

/**
 * Debug mode uploads plain JSON and turns logging on; release mode uploads encrypted bodies.
 */
public enum XNPlusUploadMode {
    MODE_DEBUG,
    MODE_RELEASE
}
