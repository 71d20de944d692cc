package com.calvodex.apminsight.agent.service.profiler;

import com.calvodex.apminsight.agent.JavaAgent;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Samples the threads that are inside a transaction while an on-demand profile runs, and adds
 * their stacks to the profile. Threads register themselves from SequenceSpace; while no profiler
 * is active the static calls only read a flag.
 */
public class TransactionProfilerService implements Runnable {

    private static final Set<Long> TXN_THREADS = ConcurrentHashMap.newKeySet();
    private static volatile boolean isActive = false;

    private final ProfilerDatav2 profilerData;
    private final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

    public TransactionProfilerService(ProfilerDatav2 profilerData) {
        this.profilerData = profilerData;
        isActive = true;
    }

    public static void addTxnToProfiler(long threadId) {
        if (isActive) {
            TXN_THREADS.add(threadId);
        }
    }

    public static void removeTxnFromProfiler(long threadId) {
        if (isActive) {
            TXN_THREADS.remove(threadId);
        }
    }

    @Override
    public void run() {
        try {
            if (TXN_THREADS.isEmpty()) {
                return;
            }
            List<Long> threadIds = new ArrayList<>(TXN_THREADS);
            long[] ids = new long[threadIds.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = threadIds.get(i);
            }
            ThreadInfo[] infos = threadMXBean.getThreadInfo(ids, Integer.MAX_VALUE);
            for (int i = 0; i < infos.length; i++) {
                // A null entry is a thread that has ended.
                if (infos[i] == null) {
                    TXN_THREADS.remove(ids[i]);
                } else if (infos[i].getThreadState() == Thread.State.RUNNABLE || infos[i].getThreadState() == Thread.State.BLOCKED) {
                    profilerData.addStackTrace(infos[i].getStackTrace());
                }
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("[TransactionProfiler] Error while sampling transaction threads. Exception: {}", th.getMessage());
        }
    }

    public void reset() {
        isActive = false;
        TXN_THREADS.clear();
    }
}
