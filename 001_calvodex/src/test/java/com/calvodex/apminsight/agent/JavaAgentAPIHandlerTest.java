/*
 * Tests two parts of the agent's public API against a started agent. One weaves a class and runs a
 * probe inside its woven code, reading the current thread's SequenceSpace to check which
 * transaction and tracker are open. The other reports an exception from a second thread by trace
 * id and checks that it lands in the log records of the transaction opened on the test thread.
 */
package com.calvodex.apminsight.agent;

import com.calvodex.apminsight.agent.api.CustomTracker;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.exception.ErrorRecord;
import com.calvodex.apminsight.agent.trackers.Tracker;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JavaAgentAPIHandlerTest {

    @BeforeAll
    static void startAgent() throws Exception {
        AgentTestSupport.start();
    }

    @Test
    void typeAnnotationTracksEachMethodWithinTheTransactionOfItsRootMethod() throws Exception {
        // weave returns a class loaded from woven bytes, so the reflective calls below run the
        // inserted tracking code.
        Class<?> stock = AgentTestSupport.weave("com.example.Stock");
        List<String> seen = new ArrayList<>();
        Runnable probe = () -> {
            SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
            Tracker open = seqSpace.getCurrentOpenTracker();
            // The single expected entry shows the probe ran while the Stock.count tracker was open
            // under the restock root, with component STOCK.
            seen.add(seqSpace.getRootTracker().getSequenceName() + " > " + open.getTrackerSignature() + " " + open.getPointcutProperties().getComponent());
        };
        stock.getMethod("restock", Runnable.class).invoke(stock.getConstructor().newInstance(), probe);
        assertEquals(List.of("restock > com.example.Stock.count STOCK"), seen);
    }

    @Test
    void exceptionTrackedFromAnotherThreadByTraceIdGoesToThatTransaction() throws Exception {
        CustomTracker job = new CustomTracker("import");
        String traceId = CustomTracker.getCurrentTraceId();
        // The worker thread has no transaction of its own, so only the trace id ties the error to
        // the one opened by job.
        Thread worker = new Thread(() -> CustomTracker.trackException("import failed", new IllegalStateException("row 7"), traceId));
        worker.start();
        worker.join();
        List<String> messages = new ArrayList<>();
        for (ErrorRecord record : SequenceSpace.SEQUENCE_BOOK.get().getLogRecordBag()) {
            messages.add(record.getMessage());
        }
        // The records are read before stop, while the transaction is still the current one on this
        // thread.
        job.stop();
        assertEquals(List.of("import failed"), messages);
    }
}
