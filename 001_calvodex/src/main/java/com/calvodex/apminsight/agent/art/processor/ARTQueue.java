package com.calvodex.apminsight.agent.art.processor;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.art.RawTransactionData;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Bounded hand-off from SequenceProcessor to ARTDataProcessor. A full queue drops the new entry,
 * so the sequence thread never waits.
 */
public class ARTQueue {

    private static final int MAX_SIZE = 5000;
    private static final ARTQueue INSTANCE = new ARTQueue();

    private final BlockingQueue<RawTransactionData> queue = new LinkedBlockingQueue<>(MAX_SIZE);

    private ARTQueue() {
    }

    public static ARTQueue getInstance() {
        return INSTANCE;
    }

    public void push(RawTransactionData data) {
        if (!queue.offer(data)) {
            JavaAgent.logger.debug("ART queue full. Dropping transaction {}", data.getTraceid());
        }
    }

    /**
     * Waits up to the given milliseconds; null when nothing arrived.
     */
    public RawTransactionData poll(long millis) throws InterruptedException {
        return queue.poll(millis, TimeUnit.MILLISECONDS);
    }
}
