/*
 * Samples thread statistics from the platform ThreadMXBean: each call to startDataCollection
 * resets the counters, gathers new readings and packages them into a ThreadMetric. Thread counts
 * come from the bean and are then lowered for each thread whose name matches the exclude pattern.
 * Per-thread state and CPU/user times persist between calls in allThreadsInfo, so CPU totals are
 * growth since the previous sample. Utilisation divides the per-processor CPU total by the uptime
 * elapsed since the previous sample. The bean and the CPU-time flag are static and set by the
 * constructor, so every instance shares them.
 */
package com.calvodex.apminsight.agent.jvm.monitor;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.metrics.ThreadMetric;
import com.calvodex.apminsight.agent.tracing.StackTrace;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Collects all ThreadMXBean JVM instance metrics
 * This class is not thread-safe.
 */

public class ThreadMetricsCollector{

    /**
     * -1 marks a metric as not collected; reset restores this before every sample, so a collection
     * step that throws leaves its metrics at -1.
     */
    private int liveCount = -1;
    private int daemonCount = -1;
    private long totalStartedCount = -1;
    private int peakCount = -1;
    private int sleepCount = -1;
    private int blockedThreadsCount = -1;
    private long cpuTime = -1;
    private long userTime = -1;
    private long totalCpuTime = -1;
    private long totalUserTime = -1;
    private float cpuUtil = -1.0f;

    private Long threadId = 0L;
    /**
     * Static and set to true only by a constructor that enabled CPU time, so it stays true for
     * every later instance.
     */
    private static boolean isCpuTimeEnabled = false;

    private static ThreadMXBean threadMXBean;

    private Thread.State timedWaiting = Thread.State.TIMED_WAITING;
    private String terminated = Thread.State.TERMINATED.toString();
    /**
     * Keyed by thread id; each value is {state name, last CPU millis, last user millis}. It
     * survives between samples so deltas can be taken, and reset prunes threads that have gone.
     */
    private HashMap<Long, Object[]> allThreadsInfo = new HashMap<Long, Object[]>();
    /**
     * Insertion order keeps deadlocked threads in the order the bean reported them.
     */
    private HashMap<Long,Object[]> deadlockedThreads = new LinkedHashMap<Long,Object[]>();
    private static Pattern excludePattern;
    /**
     * Starts at 0, so the first sample's utilisation covers the whole uptime so far.
     */
    private long jvmUptime;
    /**
     * Matched against the full thread name, so only names beginning with these prefixes are
     * dropped from the counts.
     */
    private String excludedThreads = "agentsc.*|apminsight.*";

    public ThreadMetricsCollector() {
        try {
            // A failure here is only logged; threadMXBean can then stay null, and each later
            // collection step throws and is logged in collectMetrics.
            threadMXBean = ManagementFactory.getThreadMXBean();
            excludePattern = Pattern.compile(excludedThreads);
            if (threadMXBean.isThreadCpuTimeSupported()) {
                threadMXBean.setThreadCpuTimeEnabled(true);
                isCpuTimeEnabled = true;
            } else {
                JavaAgent.logger.log(Level.WARN, "[ThreadMetricsCollector] Cannot collect CPU Time Metrics. ThreadCpuTime is not supported");
            }
        }
        catch(Throwable th) {
            JavaAgent.logger.warn("[ThreadMetricsCollector] Initialization Failed! " + th);
        }
    }

    /**
     * Starts the thread metrics data collection
     * @return          ThreadMetric
     */
    public ThreadMetric startDataCollection(){
        // reset must come first to clear counters and prune dead threads before new readings;
        // formatting comes last so it sees the finished values.
        reset();
        collectMetrics();
        return formatCollectedData();
    }

    /**
     * Each step has its own try, so a failure in one still lets the others fill their metrics.
     */
    private void collectMetrics(){
        try {
            collectThreadBeanMetrics();
        }
        catch(final Throwable th) {
            JavaAgent.logger.log(Level.WARN, "[ThreadMetricsCollector] Failed to get metrics from ThreadMXBean instance. "+th);
        }

        try {
            // A depth of 1 is passed because this step reads no stack frames.
            collectThreadInfoMetrics(1);
        }
        catch(final Throwable th) {
            JavaAgent.logger.log(Level.WARN, "[ThreadMetricsCollector] Failed to get metrics from ThreadInfo Instance. " +th);
        }

        try {
            collectDeadlockedThreads();
        }
         catch (final Throwable th) {
            JavaAgent.logger.log(Level.WARN, "[ThreadMetricsCollector] Failed to get deadlocked thread metrics. " +th);
        }
    }

    /**
     * Collects metrics from {@link ThreadMXBean}
     */
    private void collectThreadBeanMetrics() throws Throwable {
            // These totals include excluded threads; collectThreadInfoMetrics subtracts them, so
            // this step must run before it.
            liveCount = threadMXBean.getThreadCount();
            daemonCount = threadMXBean.getDaemonThreadCount();
            peakCount = threadMXBean.getPeakThreadCount();
            totalStartedCount = threadMXBean.getTotalStartedThreadCount();
    }

    /**
     * Collects metrics from {@link ThreadInfo}
     * @param stackDepth Maximum number of trace element to be collected per thread.
     */
    private void collectThreadInfoMetrics(int stackDepth) throws Throwable {

        Object threadDetails[] = null;
        boolean isExists = false;
        int processorCount = Runtime.getRuntime().availableProcessors();
        for (final ThreadInfo threadInfo : threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds(),stackDepth)) {
            // null for a thread that ended after its id was read.
            if (threadInfo == null) {
                continue;
            }
            // Every excluded thread lowers all four bean counts by one, whether or not it is a
            // daemon; these counts start at -1 if the bean step failed.
            if(excludePattern.matcher(threadInfo.getThreadName()).matches()){
                liveCount--;
                daemonCount--;
                totalStartedCount--;
                peakCount--;
                continue;
            }
            if (threadInfo.getThreadState() == Thread.State.BLOCKED) {
                blockedThreadsCount = blockedThreadsCount < 0 ? 1 : blockedThreadsCount + 1;
            }
            threadId = threadInfo.getThreadId();
            // Reusing the stored array keeps the previous CPU and user readings in slots 1 and 2
            // for the delta below.
            if(allThreadsInfo.containsKey(threadId)){
                threadDetails = allThreadsInfo.get(threadId);
                isExists=true;
            } else {
                threadDetails = new Object[3];
                isExists=false;
            }
            // Overwriting the state replaces the TERMINATED mark set by reset, which keeps this
            // live thread's entry at the next reset.
            threadDetails[0] = threadInfo.getThreadState().toString();
            // A timed wait with no lock object is counted as a sleep; like the blocked count, -1
            // means none has been found.
            if (threadInfo.getThreadState() == timedWaiting && threadInfo.getLockName() == null) {
                sleepCount = sleepCount < 0 ? 1 : sleepCount + 1;
            }
            if(isCpuTimeEnabled) {
                // -1 means not collected, so the first reading starts the totals from 0.
                if (totalCpuTime < 0) {
                    totalCpuTime = totalUserTime = 0;
                }
                // Example: a stored reading of 120 ms and a new one of 150 ms add 30 ms; a thread
                // with no stored reading, or a reading below the stored one, adds the whole new
                // value.
                cpuTime = TimeUnit.NANOSECONDS.toMillis(threadMXBean.getThreadCpuTime(threadId));
                userTime = TimeUnit.NANOSECONDS.toMillis(threadMXBean.getThreadUserTime(threadId));
                totalCpuTime =
                        threadDetails[1] != null && cpuTime >= (Long)threadDetails[1]
                                ? (totalCpuTime + (cpuTime - (Long)threadDetails[1]))
                                : (totalCpuTime + cpuTime);
                totalUserTime =
                        threadDetails[2] != null && userTime >= (Long)threadDetails[2]
                                ? (totalUserTime + (userTime - (Long)threadDetails[2]))
                                : (totalUserTime + userTime);
            }
            // cpuTime and userTime are fields, so with CPU time disabled they keep -1 from
            // construction and that is stored.
            threadDetails[1] = cpuTime;
            threadDetails[2] = userTime;
            // New entries are added only after all three slots are set.
            if(!isExists) {
                allThreadsInfo.put(threadId,threadDetails);
            }
        }

        // Considering only application thread usage
        totalCpuTime = totalCpuTime / processorCount;
        // Example: 800 ms of summed CPU time on 4 processors gives 200 ms.
        totalUserTime = totalUserTime / processorCount;
        long currentJvmUptime = ManagementFactory.getRuntimeMXBean().getUptime();
        // Example: 200 ms of CPU over 1000 ms of uptime since the last sample gives 20%; the
        // result is capped at 100.
        cpuUtil = Math.min(totalCpuTime * 100.0f / (currentJvmUptime - jvmUptime), 100.0f);
        // Saved so the next sample measures elapsed uptime from this point.
        jvmUptime = currentJvmUptime;
    }

    private void collectDeadlockedThreads() throws Throwable {
        Object[] details  = null;
        // Null when no monitor deadlock exists; the map was already cleared by reset, so it stays
        // empty.
        long[] deadlockedThreadsId = threadMXBean.findMonitorDeadlockedThreads();
        if(deadlockedThreadsId==null){
            return;
        }
        for (final ThreadInfo threadInfo : threadMXBean.getThreadInfo(deadlockedThreadsId, JavaAgent.getInstance().agentConfig.threadDumpMaxDepth)){
            /** details[0]-threadName
                details[1]-lock class name (lock name without its hashcode)
                details[2]-lockerOwnerThreadId
                details[3]-lockerOwnerThreadName
                details[4]-stackTrace
            */
            details = new Object[5];
            details[0] = threadInfo.getThreadName();
            // Keeps the text before "@", e.g. "java.lang.Object@1a2b" becomes "java.lang.Object".
            details[1] = threadInfo.getLockName().split("@")[0];
            details[2] = threadInfo.getLockOwnerId();
            details[3] = threadInfo.getLockOwnerName();
            details[4] = new StackTrace(threadInfo.getStackTrace());
            deadlockedThreads.put(threadInfo.getThreadId(),details);
        }

    }

    /**
     * Records the collected details to {@link ThreadMetric}
     *
     */
    private ThreadMetric formatCollectedData(){
        ThreadMetric metric=new ThreadMetric();
        // Metrics not collected this round are passed as -1.
        metric.recordData(liveCount,daemonCount,totalStartedCount,peakCount,sleepCount,blockedThreadsCount,totalCpuTime,totalUserTime,cpuUtil, //custom thread metrics
                allThreadsInfo,deadlockedThreads);
        return metric;
    }

    /**
     * Resets the previous thread data to {@link ThreadMetricsCollector}
     * Deletes the previously collected dead threads to free up memory
     */
    private void reset(){
        blockedThreadsCount=peakCount=sleepCount=daemonCount=liveCount= -1;
        totalUserTime = totalCpuTime = totalStartedCount = -1;
        cpuUtil = -1.0f;
        // Deadlocks are recomputed from scratch each sample.
        deadlockedThreads.clear();
        int count=0;
        // Ids are gathered first and removed after the loop, because removing from the map while
        // iterating its entrySet would throw ConcurrentModificationException.
        Long[] deadThreadIds = new Long[allThreadsInfo.size()];
        try {
            for (Map.Entry<Long, Object[]> entry : allThreadsInfo.entrySet()) {
                // Two-phase pruning: every surviving entry is marked TERMINATED here, and the next
                // collection overwrites the state of threads it still sees. A thread last seen in
                // sample N keeps its marked entry through sample N+1 and is removed in the reset
                // before N+2.
                if (entry.getValue()[0].toString().equals(terminated)) {
                    deadThreadIds[count++] = entry.getKey();
                } else entry.getValue()[0] = terminated;
            }
            while (count > 0) allThreadsInfo.remove(deadThreadIds[--count]);
        }
        catch(final Throwable th) {
            JavaAgent.logger.log(Level.WARN, "[ThreadMetricsCollector] Failed to reset thread metrics. "+th);
        }
    }

}
