package com.calvodex.apminsight.agent.jvm.monitor;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * CPU time, allocation and dump readings of threads. A reading the JVM does not support is -1.
 */
public class ThreadMxBeanUtil {

    private static final ThreadMXBean THREAD_MX_BEAN = ManagementFactory.getThreadMXBean();
    /**
     * The allocation readings come from the JDK's extended bean, which not every JVM has.
     */
    private static final com.sun.management.ThreadMXBean EXT_THREAD_MX_BEAN = THREAD_MX_BEAN instanceof com.sun.management.ThreadMXBean ? (com.sun.management.ThreadMXBean) THREAD_MX_BEAN : null;

    public static long getCurrThreadTotalCpuTimeInNanoSec() {
        return THREAD_MX_BEAN.isCurrentThreadCpuTimeSupported() ? THREAD_MX_BEAN.getCurrentThreadCpuTime() : -1;
    }

    public static long getThreadTotalCpuTimeInNanoSec(long threadId) {
        return THREAD_MX_BEAN.isThreadCpuTimeSupported() ? THREAD_MX_BEAN.getThreadCpuTime(threadId) : -1;
    }

    public static long getCurrThreadAllocatedBytes() {
        return getThreadAllocatedBytes(Thread.currentThread().getId());
    }

    public static long getThreadAllocatedBytes(long threadId) {
        return EXT_THREAD_MX_BEAN != null && EXT_THREAD_MX_BEAN.isThreadAllocatedMemorySupported() ? EXT_THREAD_MX_BEAN.getThreadAllocatedBytes(threadId) : -1;
    }

    /**
     * @param withLocks also give the monitors and synchronizers each thread holds (for thread dumps)
     */
    public static ThreadInfo[] dumpAllThreads(boolean withLocks) {
        return THREAD_MX_BEAN.dumpAllThreads(withLocks, withLocks);
    }
}
