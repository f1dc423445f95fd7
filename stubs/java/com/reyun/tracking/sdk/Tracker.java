// Stand-in for the Reyun tracking SDK's Tracker: runs the SDK's jobs on one worker thread.
package com.reyun.tracking.sdk;

import com.reyun.tracking.stats.TrackingType;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class Tracker {
    private static Tracker instance = null;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "reyun-tracker");
            t.setDaemon(true);
            return t;
        }
    });

    // 原 SDK 的拼写
    public static synchronized Tracker getInstacne(TrackingType type) {
        if (instance == null) {
            instance = new Tracker();
        }
        return instance;
    }

    public void submit(Runnable task) {
        executor.execute(task);
    }

    public void submit(Runnable task, long delayMs) {
        executor.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }
}
