/*
 * Common base of the plugins; isSupportMethod reports whether a plugin handles a named method.
 */
package com.u8.sdk;

/**
 * Base of every U8 plugin.
 */
public interface IPlugin {

    boolean isSupportMethod(String methodName);
}
