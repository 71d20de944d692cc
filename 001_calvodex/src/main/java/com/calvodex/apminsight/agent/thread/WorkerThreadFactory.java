/*
 * Wraps each task so that the running thread adds its own id to a concurrent set on start and
 * removes it in a finally block, whether the task returns or throws. isAgentThread reads that set
 * from any thread. Threads are handed back unstarted and marked daemon, so they do not keep the
 * JVM alive.
 */
package com.calvodex.apminsight.agent.thread;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates the agent's daemon worker threads and remembers their ids while they run, so that
 * samplers can leave the agent's own threads out.
 */
public class WorkerThreadFactory implements ThreadFactory {
    private static final WorkerThreadFactory INSTANCE = new WorkerThreadFactory();

    private final Set<Long> agentThreadIds = ConcurrentHashMap.newKeySet();
    private final AtomicInteger workerCount = new AtomicInteger();

    public static WorkerThreadFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // Numbering starts at 1 per factory, so the first unnamed thread is "apminsight-worker-1".
        return newThread(runnable, "apminsight-worker-" + workerCount.incrementAndGet());
    }

    public Thread newThread(final Runnable runnable, String name) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The id is recorded inside the running thread, so a thread that is created but
                // never started never appears in the set.
                long id = Thread.currentThread().getId();
                agentThreadIds.add(id);
                try {
                    runnable.run();
                } finally {
                    agentThreadIds.remove(id);
                }
            }
        }, name);
        thread.setDaemon(true);
        return thread;
    }

    public boolean isAgentThread(long threadId) {
        return agentThreadIds.contains(threadId);
    }
}
