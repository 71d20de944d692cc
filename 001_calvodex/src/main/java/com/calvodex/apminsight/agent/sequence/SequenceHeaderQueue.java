package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.JavaAgent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Completed transactions waiting for the SequenceProcessor; bounded by the tracker store size.
 */
public class SequenceHeaderQueue {

    private static final BlockingQueue<SequenceHeader> QUEUE = new LinkedBlockingQueue<SequenceHeader>(JavaAgent.getInstance().getAgentConfig().getTrackerStoreSize());

    /**
     * Returns whether the header was taken; a full queue drops it.
     */
    public static boolean add(SequenceHeader seqHeader) {
        if (QUEUE.offer(seqHeader)) {
            return true;
        }
        JavaAgent.logger.debug("Sequence queue full. Dropping txn: {}", seqHeader);
        return false;
    }

    public static SequenceHeader take() throws InterruptedException {
        return QUEUE.take();
    }
}
