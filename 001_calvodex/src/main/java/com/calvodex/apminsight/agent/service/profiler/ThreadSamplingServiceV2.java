/*
 * Takes one sample of all JVM threads and records it in the shared ProfilerDatav2. The threads are
 * ordered by total CPU time, highest first, and optionally cut to the first numberOfThreads. The
 * stack of each thread that looks busy is added to the profile, then the topN threads by CPU and
 * the topN by allocated bytes are stored. When saveThisDump is set, the raw dump is written to a
 * file in the finally block and handed to profilerData, even if sampling failed or was interrupted
 * partway. Interruption is checked between threads, so a long sample can be stopped.
 */
package com.calvodex.apminsight.agent.service.profiler;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.jvm.monitor.ThreadMxBeanUtil;
import com.calvodex.apminsight.agent.thread.WorkerThreadFactory;
import com.calvodex.apminsight.agent.threads.ThreadDumpService;
import com.calvodex.org.apache.logging.log4j.Level;

import java.io.File;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ThreadSamplingServiceV2 implements Runnable {

    /**
     * These are method names that, when found in the top frame, show the thread is waiting,
     * sleeping or blocked in I/O even though its state reads RUNNABLE. Such threads are left out
     * of stack sampling.
     */
    private static final Set<String> IDLE_METHODS = new HashSet<>(Arrays.asList("wait", "poll", "epollWait", "park", "sleep", "accept", "accept0", "socketAccept"));

    private ProfilerDatav2 profilerData;
    /**
     * Caps how many of the CPU-sorted threads are examined. Zero or a negative value means all of
     * them; run overwrites it with the clamped value.
     */
    private int numberOfThreads;
    /**
     * Size of the high-CPU and high-memory lists; run clamps it to the number of threads examined.
     */
    private int topN;
    private boolean saveThisDump;

    public ThreadSamplingServiceV2(ProfilerDatav2 profilerData, int numberOfThreads, int topNThreads, boolean saveThisDump) {
        this.profilerData = profilerData;
        this.numberOfThreads = numberOfThreads;
        this.topN = topNThreads;
        this.saveThisDump = saveThisDump;
    }

    public void run() {
        // Declared outside the try so the finally block can still save the dump when a later step
        // throws.
        ThreadInfo[] allThreads = null;
        try {
            allThreads = ThreadMxBeanUtil.dumpAllThreads(false);
            // The copy is sorted instead of the array, because sorting an Arrays.asList view would
            // reorder allThreads, which is saved as the raw dump.
            List<ThreadInfo> allThreadsInfo = new ArrayList<>(Arrays.asList(allThreads));
            Collections.sort(allThreadsInfo, new Comparator<ThreadInfo>() {

                public int compare(ThreadInfo threadInfo1, ThreadInfo threadInfo2) {
                    try {
                        long cpuTime1 = ThreadMxBeanUtil.getThreadTotalCpuTimeInNanoSec(threadInfo1.getThreadId());
                        long cpuTime2 = ThreadMxBeanUtil.getThreadTotalCpuTimeInNanoSec(threadInfo2.getThreadId());
                        if (cpuTime1 <= 0 || cpuTime2 <= 0) {    // cpu time can be -1; such threads go last
                            // Example: cpuTime1 5 and cpuTime2 -1 returns -1, so thread 1 sorts
                            // first. Both -1 returns 0.
                            return cpuTime1 > 0 ? -1 : (cpuTime2 > 0 ? 1 : 0);
                        } else {
                            // Descending order: 900 against 300 returns -1, so the 900 ns thread
                            // comes first.
                            return cpuTime1 < cpuTime2 ? 1 : (cpuTime1 == cpuTime2 ? 0 : -1);
                        }
                    } catch (Throwable e) {
                        //swallow exception
                    }
                    // When the CPU time lookup throws, the pair is treated as equal.
                    return 0;
                }
            });
            if (numberOfThreads > 0) {
                // Example: 40 threads with numberOfThreads 100 gives 40, so subList stays in
                // bounds.
                numberOfThreads = (allThreadsInfo.size() < numberOfThreads ? allThreadsInfo.size() : numberOfThreads);
                allThreadsInfo = allThreadsInfo.subList(0, numberOfThreads);
            }

            for (ThreadInfo threadInfo : allThreadsInfo) {
                // Returning here skips the high-CPU and high-memory lists, but the finally block
                // still saves the dump.
                if (Thread.currentThread().isInterrupted()) {
                    JavaAgent.logger.info("[ThreadSamplingService] Thread is interrupted. Thread Sampling stopped");
                    return;
                }
                if (isProfilableThread(threadInfo)) {
                    profilerData.addStackTrace(threadInfo.getStackTrace());
                }
            }
            topN = topN > allThreadsInfo.size() ? allThreadsInfo.size() : topN;

            // Because of the CPU sort, the first topN entries are the heaviest CPU users.
            profilerData.setHighCPUThreads(allThreadsInfo.subList(0, topN));

            Collections.sort(allThreadsInfo, new Comparator<ThreadInfo>() {
                public int compare(ThreadInfo threadInfo1, ThreadInfo threadInfo2) {
                    try {
                        // The arguments are swapped (thread 2 first) so the threads sort by
                        // allocated bytes, largest first.
                        return Long.compare(ThreadMxBeanUtil.getThreadAllocatedBytes(threadInfo2.getThreadId()), ThreadMxBeanUtil.getThreadAllocatedBytes(threadInfo1.getThreadId()));
                    } catch (Throwable t) {
                        //swallow exception
                    }
                    return 0;
                }
            });
            profilerData.setHighMemoryThreads(allThreadsInfo.subList(0, topN));
        } catch (Throwable t) {
            JavaAgent.logger.log(Level.WARN, "Error occurred while sample profiling the threads.", t);
        } finally {
            // Runs on success, on exception and on the interrupt return, as long as the dump
            // itself was taken.
            if (allThreads != null && saveThisDump) {
                try {
                    ThreadDumpService dumpService = new ThreadDumpService(null, saveThisDump, null);
                    File dumpFile = dumpService.dumpToFile(allThreads);
                    profilerData.saveDump(dumpFile);
                } catch (Throwable e) {
                    JavaAgent.logger.log(Level.WARN, "Unable to save dump file, error occurred.", e);
                }
            }
        }
        JavaAgent.logger.log(Level.DEBUG, "[ThreadSamplingService] Sampling completed.");
    }

    /**
     * Returns true only for a non-null RUNNABLE thread that is not an agent worker and has a
     * non-empty stack whose top method is not in IDLE_METHODS. For example, a runnable thread
     * whose top frame is epollWait returns false.
     */
    private boolean isProfilableThread(ThreadInfo threadInfo) {
        if (threadInfo == null || threadInfo.getThreadState() != Thread.State.RUNNABLE) {
            return false;
        }
        if (WorkerThreadFactory.getInstance().isAgentThread(threadInfo.getThreadId())) {
            return false;
        }
        if (threadInfo.getStackTrace().length == 0) {
            return false;
        }
        // Index 0 is the innermost frame, the method executing when the dump was taken.
        String currentExecutingMethod = threadInfo.getStackTrace()[0].getMethodName();
        if (!IDLE_METHODS.contains(currentExecutingMethod)) {
            return true;
        }
        return false;
    }
}
