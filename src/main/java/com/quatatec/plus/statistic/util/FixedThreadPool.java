/*
 * Lazily creates one shared fixed pool of 10 threads behind a double-checked lock. executor stays
 * null until initExecutor has run, so it must be called before any use.
 */
package com.quatatec.plus.statistic.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 固定数量线程池
 */
public final class FixedThreadPool {
    //并发数
    private final static int FIXED_NUM = 10;
    public static volatile ExecutorService executor = null;

    public static void initExecutor() {
        if (executor == null) {
            synchronized (FixedThreadPool.class) {
                if (executor == null) {
                    executor = Executors.newFixedThreadPool(FIXED_NUM);
                }
            }
        }
    }
}
