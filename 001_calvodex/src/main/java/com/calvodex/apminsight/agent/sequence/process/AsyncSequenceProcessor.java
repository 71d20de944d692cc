/*
 * Parks finished sequences whose caller-side async trackers may still be running in a bounded
 * queue, and releases each one to SequenceHeaderQueue once every async tracker reports its
 * transaction complete. Producer threads call addToQueue, which never blocks and drops the
 * sequence when the queue is full. A single thread in run wakes every check interval, evicts dead
 * trackers through AsyncTracerService, drains the whole queue and re-offers any sequence still
 * waiting. Both paths report drops through the shared, rate-limited logQueueFull. stop only clears
 * the loop flag, so the loop ends after its current sleep and pass.
 */
package com.calvodex.apminsight.agent.sequence.process;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.sequence.SequenceHeaderQueue;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Holds sequences that wait for their async calls to complete and hands them to the sequence queue once done.
 */
public class AsyncSequenceProcessor implements Runnable {

    /**
     * Capacity comes from the agent's tracker store size, and the queue is built with fairness
     * turned on.
     */
    private final ArrayBlockingQueue<SequenceHeader> queue;

    /**
     * Checked once per loop pass and set to false only by stop.
     */
    private volatile boolean isRunning = true;

    private static final int MAX_DETAILED_LOGS = 20;
    /**
     * These static counters are shared by every instance and guarded by the synchronized
     * logQueueFull. droppedCount keeps growing through the detailed phase and is reset only when a
     * summary line is written.
     */
    private static int detailedLogCount = 0;
    private static int droppedCount = 0;
    private static long lastSummaryLogTime = System.currentTimeMillis();
    private static final long SUMMARY_LOG_INTERVAL_MS = 60000; // 1 minute

    /**
     * The first MAX_DETAILED_LOGS drops each get a line naming the transaction; after that at most
     * one summary is written per SUMMARY_LOG_INTERVAL_MS. For example, a drop 61 seconds after the
     * last summary writes one with the accumulated count and resets it, while a drop 30 seconds
     * after writes nothing but is still counted.
     */
    private static synchronized void logQueueFull(String txnName, int queueSize, String context) {
        droppedCount++;
        long now = System.currentTimeMillis();
        
        // Log first 20 occurrences in detail
        if (detailedLogCount < MAX_DETAILED_LOGS) {
            JavaAgent.logger.warn("Async wait queue full {}. Dropping txn:{} Current Size:{}", context, txnName, queueSize);
            detailedLogCount++;
        } 
        // After 20, log summary every minute
        else if (now - lastSummaryLogTime >= SUMMARY_LOG_INTERVAL_MS) {
            JavaAgent.logger.warn("Async queue full: {} requests dropped in last minute. Current Size:{}", droppedCount, queueSize);
            droppedCount = 0;
            lastSummaryLogTime = now;
        }
    }

    public AsyncSequenceProcessor(){
        int size = JavaAgent.getInstance().agentConfig.getTrackerStoreSize();
        queue = new ArrayBlockingQueue<>(size,true); // fifo
        JavaAgent.logger.info("AsyncProcessor wait queue size: " + size);
    }

    // Periodically run and drain the wait queue
    public void run() {
        while (isRunning) {
            try {
                // Sleeping first means a sequence added just after a pass waits up to one full
                // interval before it is checked.
                Thread.sleep(AsyncTracerService.getInstance().getQueueCheckInterval());
                // eviction - invalidate dead waiting trackers
                AsyncTracerService.getInstance().invalidateDeadTrackers();
                // check and remove completed sequence
                Set<SequenceHeader> waitingSeqHeaders = new HashSet<>();
                try {
                    JavaAgent.logger.debug("Dumping Async queue. Size: " + queue.size());
                    // drainTo empties the queue in one step, so sequences re-offered in the loop
                    // below wait for the next pass instead of being rechecked at once. If it
                    // throws, the items already moved are still processed.
                    queue.drainTo(waitingSeqHeaders); // take out the items and add them back if some async call remaining
                } catch (Exception e) {
                    JavaAgent.logger.warn("Error occurred while draining async queue Exception: {}. Queue size: {}. Processed: {}", e.getMessage(), queue.size(),waitingSeqHeaders.size());
                }
                int completed = 0;
                int waiting = 0;
                for (SequenceHeader seqHeader : waitingSeqHeaders) {
                    boolean allTasksCompleted = true;
                    long maxEndtime = 0;
                    for (CallerAsyncRootTracker asyncTracker : seqHeader.getAsyncTrackersList()) {
                        if (asyncTracker.isTxnCompleted()) {
                            asyncTracker.linkCalleeTracker();
                            // This is the latest end among completed trackers; for example, start
                            // 100 with duration 50 and start 120 with duration 10 give 150.
                            maxEndtime = Math.max(maxEndtime, asyncTracker.getStartTime() + asyncTracker.getDuration());
                        }
                        else { // any one not completed - re-queue the sequence and stop checking
                            JavaAgent.logger.info("---- async not completd waiting" + asyncTracker.getSequenceName() + " " + asyncTracker.getPointcutProperties().getSignature() );
                            allTasksCompleted = false;
                            waiting++;
                            // offer does not block, so if producers filled the queue during this
                            // pass the sequence is dropped and only logged.
                            if (!queue.offer(seqHeader)) {
                                logQueueFull(seqHeader.getRootTracker().getSequenceNameSpace(), queue.size(),"(re-queue)");
                            }
                            break;
                        }
                    }
                    if (allTasksCompleted) {
                        if (JavaAgent.getInstance().agentConfig.shouldRtIncludeAsyncTime()) {
                            seqHeader.addAsyncTimeToTotalTime(maxEndtime); // include async time in the total time
                        }
                        // Only sequences whose async trackers have all completed are passed on to
                        // SequenceHeaderQueue.
                        SequenceHeaderQueue.add(seqHeader);
                        completed++;
                    }
                }
                JavaAgent.logger.debug("Async Sequence eviction process completed. Processed:{} Finished:{} Awaiting:{}",waitingSeqHeaders.size(),completed,waiting);
                waitingSeqHeaders.clear();
                waitingSeqHeaders = null;

            } catch (Throwable th) {
                JavaAgent.logger.warn("Error in processing async sequences. Exception: " + th.getMessage(), th);
            }
        }
    }

    /**
     * Returns false without blocking when the queue is full or the offer throws, so the caller
     * knows the sequence was not parked.
     */
    public boolean addToQueue(SequenceHeader seqHeader) {
        try {
            if (queue.offer(seqHeader)) {
                return true;
            } else {
                logQueueFull(seqHeader.getRootTracker().getSequenceNameSpace(), queue.size(),"(new txn)");
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("Error occurred while adding txn to Async Queue. Exception: " + th.getMessage(), th);
        }
        return false;
    }

    public void stop(){
        isRunning = false;
        JavaAgent.logger.info("Async Sequence Processor stopped");
    }
}
