/*
 * Gives the SDK one shared scheduled executor with two threads, created on first use, and exposes
 * one-shot and fixed-rate scheduling with times in seconds. Callers keep the returned future to
 * cancel a task.
 */
package com.quatatec.plus.statistic.timer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.internal.Util;

/**
 * Runs the SDK's timers; delays and periods are in seconds.
 */
public final class TaskScheduler {

    private static volatile TaskScheduler instance;

    /**
     * Two threads let one timer run while another task is busy. The OkHttp thread factory names
     * the threads XNPlusTimer and marks them as daemons, so they never keep the process alive.
     */
    private final ScheduledExecutorService executor =
            Executors.newScheduledThreadPool(2, Util.threadFactory("XNPlusTimer", true));

    public static TaskScheduler getInstance() {
        if (instance == null) {
            synchronized (TaskScheduler.class) {
                if (instance == null) {
                    instance = new TaskScheduler();
                }
            }
        }
        return instance;
    }

    /**
     * A delay of 0 or less runs the task as soon as a thread is free.
     */
    public ScheduledFuture schedule(long delaySeconds, Runnable task) {
        return executor.schedule(task, delaySeconds, TimeUnit.SECONDS);
    }

    /**
     * A run that lasts longer than the period delays the next run rather than overlapping it. A
     * task that throws stops all its later runs, and cancelling the returned future stops it on
     * purpose.
     */
    public ScheduledFuture scheduleAtFixedRate(long initialDelaySeconds, long periodSeconds, Runnable task) {
        return executor.scheduleAtFixedRate(task, initialDelaySeconds, periodSeconds, TimeUnit.SECONDS);
    }
}
