package com.calvodex.apminsight.agent.memoryleaks.monitor.collections;

import com.calvodex.apminsight.agent.thread.WorkerThreadFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * One scheduler thread, created on first use, for the memory-leak capture and dispatch tasks.
 */
public class SchedulerManager {

    private static ScheduledExecutorService globalScheduler;

    public static synchronized ScheduledExecutorService getGlobalScheduler() {
        if (globalScheduler == null) {
            globalScheduler = Executors.newSingleThreadScheduledExecutor(WorkerThreadFactory.getInstance());
        }
        return globalScheduler;
    }
}
