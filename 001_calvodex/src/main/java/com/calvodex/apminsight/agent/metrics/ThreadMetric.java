package com.calvodex.apminsight.agent.metrics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Thread figures of one JVM poll, filled by ThreadMetricsCollector and read by JvmMetric.
 */
public class ThreadMetric {

    Object liveCount;
    Object daemonCount;
    Object totalStartedCount;
    Object peakCount;
    Object sleepCount;
    int blockedThreadsCount;
    Object totalCpuTime;
    Object totalUserTime;
    Object cpuUtil;
    /**
     * Thread id to [name, lock class, lock owner id, lock owner name, StackTrace].
     */
    @SuppressWarnings("rawtypes")
    HashMap<Long, List> deadlockedThreads = new LinkedHashMap<Long, List>();

    /**
     * The per-thread states and CPU times (threadsInfo) are the collector's own running state; only
     * the totals above are kept. The deadlock details are copied, since the collector clears its
     * map on the next poll.
     */
    public void recordData(int liveCount, int daemonCount, long totalStartedCount, int peakCount, int sleepCount, int blockedThreadsCount,
                           long totalCpuTime, long totalUserTime, float cpuUtil, HashMap<Long, Object[]> threadsInfo, HashMap<Long, Object[]> deadlockedThreads) {
        this.liveCount = liveCount;
        this.daemonCount = daemonCount;
        this.totalStartedCount = totalStartedCount;
        this.peakCount = peakCount;
        this.sleepCount = sleepCount;
        this.blockedThreadsCount = blockedThreadsCount;
        this.totalCpuTime = totalCpuTime;
        this.totalUserTime = totalUserTime;
        this.cpuUtil = cpuUtil;
        for (Map.Entry<Long, Object[]> entry : deadlockedThreads.entrySet()) {
            this.deadlockedThreads.put(entry.getKey(), Arrays.asList(entry.getValue()));
        }
    }

    /**
     * @return the CPU use of the application threads since the previous poll, in percent
     */
    public Object getcpuUtil() {
        return cpuUtil;
    }
}
