/*
 * Queues on-demand tasks from any thread and runs them from a loop that blocks on the queue until
 * shutdown. Every task passes through execute, which marks it running, counts it as completed or
 * failed and logs it. Lite tasks run inline on the loop's thread; each heavy one runs on a new
 * worker thread. Shutdown sets the stop flag, empties the queue, aborts the running tasks and
 * interrupts the waiting loop.
 */
package com.calvodex.apminsight.agent.ondemand;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.thread.WorkerThreadFactory;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the queued on-demand tasks on the "ondemand-task-handler" thread. Lite tasks run there one
 * after another. Each heavy task (a profiler sampling for minutes) gets a thread of its own, so it
 * blocks neither the lite tasks nor an on-demand profiler that preempts a scheduled one.
 */
public class OnDemandTasksHandler implements Runnable {
    /**
     * The queue is unbounded, so offer in addTask never refuses a task and never blocks the
     * caller.
     */
    private static final LinkedBlockingQueue<OnDemandTask> TASKS = new LinkedBlockingQueue<OnDemandTask>();
    /**
     * Holds both lite and heavy tasks while they are inside execute; this is the set that shutdown
     * aborts.
     */
    private static final Set<OnDemandTask> RUNNING = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger completed = new AtomicInteger();
    private static final AtomicInteger failed = new AtomicInteger();
    private static volatile Thread handlerThread;
    private static volatile boolean stopped = false;

    public static void addTask(OnDemandTask task) {
        if (stopped) {
            JavaAgent.logger.warn("[OnDemandTasksHandler] Handler is shut down. Task {} dropped.", task);
            return;
        }
        TASKS.offer(task);
        JavaAgent.logger.info("[OnDemandTasksHandler] Task {} queued.", task);
    }

    @Override
    public void run() {
        handlerThread = Thread.currentThread();
        // A run started again after shutdown clears the flag, so addTask accepts tasks anew.
        stopped = false;
        while (!stopped) {
            final OnDemandTask task;
            try {
                task = TASKS.take();
            } catch (InterruptedException e) {
                // The interrupt from shutdown ends the loop while it waits for a task.
                break;
            }
            if (task.getTaskWeightage() == OnDemandTask.TaskWeightage.HEAVY) {
                // The thread is named apminsight-<task name> and is not kept; the handler sees the
                // task only through RUNNING.
                WorkerThreadFactory.getInstance().newThread(new Runnable() {
                    @Override
                    public void run() {
                        execute(task);
                    }
                }, "apminsight-" + task.getTaskName()).start();
            } else {
                execute(task);
            }
        }
        JavaAgent.logger.info("[OnDemandTasksHandler] Stopped.");
    }

    private static void execute(OnDemandTask task) {
        RUNNING.add(task);
        try {
            JavaAgent.logger.info("[OnDemandTasksHandler] Task {} started.", task);
            task.runTask();
            completed.incrementAndGet();
            JavaAgent.logger.info("[OnDemandTasksHandler] Task {} completed.", task);
        } catch (Throwable th) {
            failed.incrementAndGet();
            JavaAgent.logger.warn("[OnDemandTasksHandler] Task {} failed. Exception: {}", task, th);
        } finally {
            RUNNING.remove(task);
        }
    }

    public static String getOnDemandTaskStats() {
        return "[OnDemandTasksHandler] Tasks queued: " + TASKS.size() + ", running: " + RUNNING + ", completed: " + completed.get() + ", failed: " + failed.get();
    }

    /**
     * Drops the queued tasks, aborts the running ones and stops the handler thread. Returns whether
     * a handler thread was running.
     */
    public static Object shutdown() {
        // The flag is set before the queue is cleared, so addTask drops tasks offered from then on
        // instead of queuing them.
        stopped = true;
        TASKS.clear();
        for (OnDemandTask task : RUNNING) {
            try {
                task.abortTask();
            } catch (Throwable th) {
                JavaAgent.logger.warn("[OnDemandTasksHandler] Unable to abort task {}. Exception: {}", task, th.getMessage());
            }
        }
        Thread thread = handlerThread;
        handlerThread = null;
        if (thread != null) {
            thread.interrupt();
        }
        return thread != null;
    }
}
