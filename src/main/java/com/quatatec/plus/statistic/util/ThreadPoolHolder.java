/*
 * Lazily builds one shared executor behind a double-checked lock, with 3 core threads, at most 10,
 * and extra idle threads kept for 10 ms.
 */
package com.quatatec.plus.statistic.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.internal.Util;

/**
 * 线程池
 */
public final class ThreadPoolHolder {
    public static volatile ExecutorService executor = null;

    public static void init() {
        if (executor == null) {
            synchronized (ThreadPoolHolder.class) {
                if (executor == null) {
                    // A SynchronousQueue has no capacity, so a task submitted while all 10 threads
                    // are busy is rejected by the default policy. OkHttp's threadFactory names the
                    // threads and, with false, makes them non-daemon.
                    executor = new ThreadPoolExecutor(
                            3, 10, 10L, TimeUnit.MILLISECONDS,
                            new SynchronousQueue<>(),
                            Util.threadFactory("XNPLusThreadTools Executor", false));
                }
            }
        }
    }
}
