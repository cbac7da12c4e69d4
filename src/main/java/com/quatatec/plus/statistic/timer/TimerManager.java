/*
 * Keeps the scheduled tasks in one map keyed by small ids (0 heartbeat, 1 exit, 2
 * effective-active, 3 process duration, as the cancelTask doc lists) and swaps a task out when its
 * timer is restarted. Each start method schedules through TaskScheduler, cancels any task under
 * the same id, and stores the new future, all under the instance lock. The one-shot exit and
 * active callbacks remove their own entry before reporting. The process timer adds to a total in
 * LocalIdStore storage and triggers a report once that total reaches 3600000.
 */
package com.quatatec.plus.statistic.timer;

import android.os.SystemClock;

import com.quatatec.plus.statistic.bean.XNEventBean;
import com.quatatec.plus.statistic.core.LocalIdStore;
import com.quatatec.plus.statistic.e.EventReporter;
import com.quatatec.plus.statistic.util.Logger;

import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;

/**
 * 定时器管理
 */
public final class TimerManager {

    /**
     * Double-checked singleton. volatile makes a fully constructed instance visible to other
     * threads.
     */
    public static volatile TimerManager instance;
    public volatile HashMap<Integer, ScheduledFuture> scheduledTasks;
    /**
     * Static, holding the elapsedRealtime value of the last tick that the process timer counted.
     * It starts at 0, so the first tick always counts.
     */
    public static long lastProcessTick = 0L;
    public static long lastTime = 0L;

    public static TimerManager getInstance() {
        if (instance == null) {
            synchronized (TimerManager.class) {
                if (instance == null) {
                    instance = new TimerManager();
                }
            }
        }
        return instance;
    }

    /**
     * Creates the map on first use. The methods of this class that use it hold the instance lock.
     */
    public final HashMap<Integer, ScheduledFuture> getScheduledTasks() {
        if (scheduledTasks == null) {
            scheduledTasks = new HashMap<>();
        }
        return scheduledTasks;
    }

    /**
     * 通过id回收\销毁任务缓存，释放销毁回收
     * @param id 0为心跳定时，1为退出定时器，2为有效活跃定时，3为进程时长定时
     */
    public synchronized void cancelTask(int id) {
        ScheduledFuture future = getScheduledTasks().get(id);
        // Cancels with interruption only while the future is still live. The entry is removed
        // either way, so an unknown id does nothing.
        if (future != null && !future.isCancelled()) {
            future.cancel(true);
        }
        getScheduledTasks().remove(id);
    }

    /**
     *  开始应用退出定时
     */
    public synchronized void startExitTimer() {
        // The new task is scheduled before the old one is cancelled. cancelTask re-enters this
        // object's lock, which Java monitors allow because they are reentrant.
        ScheduledFuture exitFutureTask = TaskScheduler.getInstance().schedule(30L,
                this::reportExit);
        //先停止以前任务
        cancelTask(1);
        //重新保存任务
        getScheduledTasks().put(1, exitFutureTask);
    }

    /**
     * 开始有效活跃定时
     */
    public synchronized void startActiveTimer() {
        // Same replace pattern as the exit timer, with a delay of 10 instead of 30.
        ScheduledFuture activeFutureTask = TaskScheduler.getInstance().schedule(10L,
                this::reportActive);
        //停止以前任务
        cancelTask(2);
        //重新保存任务
        getScheduledTasks().put(2, activeFutureTask);
    }

    /**
     * 心跳定时，每15秒上报一次db中事件
     */
    public synchronized void startHeartbeatTimer() {
        // Unlike the other timers, a live heartbeat is kept, so repeated calls do not reset its
        // period. Only a missing or cancelled task is replaced.
        ScheduledFuture runningTask = getScheduledTasks().get(0);
        if (runningTask != null && !runningTask.isCancelled()) {
            return;
        }
        Logger.debug("\u5f00\u542f15S\u5b9a\u65f6\u5668");
        // An initial delay of 0 makes the first flush run at once, then every 15.
        ScheduledFuture heartBeatFutureTask = TaskScheduler.getInstance().scheduleAtFixedRate(
                0L, 15L,
                () -> {
                    Logger.debug("--> \u5b9a\u65f615s\u4e86\uff0c\u4e0a\u62a5\u6570\u636e\u5e93\u4e2d\u4e8b\u4ef6\uff01");
                    //上报db中事件
                    EventReporter.getInstance().flush("15s\u5b9a\u65f6\u5668\u65f6\u95f4\u5230");
                });
        //停止以前任务
        cancelTask(0);
        //重新保存任务
        getScheduledTasks().put(0, heartBeatFutureTask);
    }

    /**
     * 进程存活时长60S记录一次到本地存储中
     */
    public synchronized void startProcessTimer() {
        // Always replaces any existing task, so each call restarts the wait of 60 before the first
        // tick.
        ScheduledFuture pidCalculateTask = TaskScheduler.getInstance().scheduleAtFixedRate(
                60L, 60L,
                () -> {
                    long now = SystemClock.elapsedRealtime();
                    // A tick counts only if more than 10 ms have passed since the last counted
                    // tick. For example, two runs 5 ms apart add to the total once.
                    if (now - lastProcessTick > 10L) {
                        lastProcessTick = now;
                        //累计进程活跃时间和对应当前时间
                        long total = LocalIdStore.getStorage().decodeLong(LocalIdStore.KEY_PROCESS_DURATION, 0L)
                                + 60000L;
                        // Each counted tick adds 60000 to the stored total, so starting from 0 the
                        // total reaches 3600000 after 60 ticks and reportProcessDuration is
                        // called.
                        LocalIdStore.getStorage().encode(LocalIdStore.KEY_PROCESS_DURATION, total);
                        if (total >= 3600000L) {
                            Logger.info("--> \u8fdb\u7a0b\u65f6\u957f60s\u4e86\uff0c\u4e0a\u62a5\u8fdb\u7a0b\u5b58\u6d3b\u65f6\u957f\uff1a"
                                    + total);
                            LocalIdStore.reportProcessDuration();
                        } else {
                            Logger.debug("--> \u8fdb\u7a0b\u65f6\u957f60s\u4e86");
                        }
                    }
                });
        //停止以前任务
        cancelTask(3);
        //重新保存任务
        getScheduledTasks().put(3, pidCalculateTask);
    }

    // 以下为回调内容实现
    // 退出事件上报
    private void reportExit() {
        // Runs on a TaskScheduler thread and takes the instance lock through cancelTask to drop
        // its own entry before LocalIdStore.reportExit.
        Logger.debug("--> \u56de\u5230\u540e\u53f030s\u4e86\uff0c\u4e0a\u62a5\u4e00\u6b21\u9000\u51fa\u4e8b\u4ef6\uff01");
        //停止以前任务
        cancelTask(1);
        //执行核心业务
        LocalIdStore.reportExit();
    }

    // 有效活跃事件上报
    private void reportActive() {
        // One-shot callback: it removes its own entry first so a later startActiveTimer starts
        // from an empty slot.
        Logger.debug("--> \u6709\u6548\u6d3b\u8dc310s\u4e86\uff0c\u4e0a\u62a5\u4e00\u6b21\u6709\u6548\u6d3b\u8dc3\u4e8b\u4ef6\uff01");
        //停止自身任务
        cancelTask(2);
        //执行核心功能
        HashMap<String, Object> contentMap = new HashMap<>();
        // Sent with an empty extra map under the start category, with its own fixed event name.
        XNEventBean eventBean = new XNEventBean("start", "effective_active");
        eventBean.putEvent_name("\u6709\u6548\u6d3b\u8dc3");
        eventBean.putExtra_Event_Map(contentMap);
        EventReporter.getInstance().report(false, LocalIdStore.eventToJson(eventBean), eventBean);
    }
}
