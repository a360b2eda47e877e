/*
 * Keeps a set of keyed countdowns and fires each one when it reaches zero, driven by one daemon
 * Timer that ticks every second from creation. delayRun registers a TTimerRunnable under a unique
 * key, and remove cancels one early. Each tick lowers every countdown by one and either removes
 * and runs it or reports the time left. Callbacks run on the timer's background thread. destroy
 * clears the countdowns and cancels the timer, after which the shared instance no longer ticks.
 */
package com.xxx.sdk.utils;

import android.text.TextUtils;

import com.xxx.sdk.core.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class GlobalTimer {
    private static GlobalTimer instance;

    private Map<String, TDelayTask> tasks;
    private Timer timer;
    private TimerTask task;


    public static synchronized GlobalTimer getInstance() {
        if (instance == null) {
            instance = new GlobalTimer();
        }
        return instance;
    }

    private GlobalTimer() {
        // Synchronized because delayRun and remove run on callers' threads while ticks run on the
        // timer thread.
        tasks = Collections.synchronizedMap(new HashMap<String, TDelayTask>());

        timer = new Timer(true);
        task = new TimerTask() {
            @Override
            public void run() {
                doInTask();
            }
        };
        // The first tick comes at once, then one every 1000 ms. A task is counted on the first
        // tick after it is added, so a 3-second delay added 0.9 s before a tick fires after about
        // 2.1 s.
        timer.schedule(task, 0, 1000);
    }

    private void doInTask() {
        try {
            // Iterates a snapshot so callbacks and other threads can add or remove entries without
            // disturbing the loop.
            List<TDelayTask> ts = new ArrayList<TDelayTask>(tasks.values());
            for (TDelayTask t : ts) {
                // Example: a delay of 2 drops to 1 on the first tick, which calls
                // onLeftTimeChanged, and to 0 on the second, when the task is removed and run.
                int leftSecs = t.leftSecs.decrementAndGet();
                if (leftSecs <= 0) {
                    // Removed before running so the task's own code can register the same key
                    // again.
                    tasks.remove(t.key);
                    t.task.run();
                } else {
                    t.task.onLeftTimeChanged(t);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void delayRun(String key, int delaySecs, TTimerRunnable runTask) {
        if (TextUtils.isEmpty(key) || runTask == null) {
            Log.e("XSDK", "delay run failed. key and runTask cannot be null or empty");
            return;
        }
        // A duplicate key is rejected and the existing countdown keeps its remaining time.
        if (tasks.containsKey(key)) {
            Log.w("XSDK", "delay already in map.");
            return;
        }
        // A zero or negative delay runs synchronously on the caller's thread and stores nothing.
        if (delaySecs <= 0) {
            runTask.run();
        } else {
            TDelayTask task = new TDelayTask(key, delaySecs, runTask);
            tasks.put(key, task);
        }
    }

    public void remove(String key) {
        if (tasks.containsKey(key)) {
            tasks.remove(key);
        }
    }

    public void destroy() {
        try {
            tasks.clear();
            // Timer.cancel is final, yet getInstance keeps returning this instance, which then
            // never ticks again.
            timer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface TTimerRunnable {
        void run();

        void onLeftTimeChanged(TDelayTask t);
    }

    public static class TDelayTask {
        public String key;
        public int delaySecs;
        /**
         * Atomic because the timer thread decrements it while callbacks may read it; delaySecs
         * keeps the original value.
         */
        public AtomicInteger leftSecs;
        public TTimerRunnable task;

        public TDelayTask(String k, int d, TTimerRunnable t) {
            this.key = k;
            this.delaySecs = d;
            leftSecs = new AtomicInteger(d);
            this.task = t;
        }
    }
}
