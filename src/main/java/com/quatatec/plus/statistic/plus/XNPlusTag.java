/*
 * Lists the tags an XNPlus API instance can return from getTag.
 */
package com.quatatec.plus.statistic.plus;

/**
 * Names the business line of an XNPlus API instance.
 */
public enum XNPlusTag {
    TAG_BIG_DATA
}
