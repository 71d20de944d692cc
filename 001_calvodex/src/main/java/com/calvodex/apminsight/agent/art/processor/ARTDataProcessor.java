/*
 * A single worker loop that polls ARTQueue with a one-second wait and turns each transaction it
 * gets into a packet. Because the poll times out, a shutdown call, which only sets a volatile
 * flag, takes effect within about a second once the current item is done. Interruption also ends
 * the loop, and any other failure is logged.
 */
package com.calvodex.apminsight.agent.art.processor;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.art.ARTData;
import com.calvodex.apminsight.agent.art.RawTransactionData;
import com.calvodex.apminsight.agent.art.SpanInfo;
import com.calvodex.apminsight.agent.art.TransactionInfo;
import com.calvodex.apminsight.agent.art.store.ARTStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes raw transactions from ARTQueue and stores them in ARTStore as ARTData packets.
 */
public class ARTDataProcessor implements Runnable {

    /**
     * Volatile so that a write from the thread calling shutdown is seen by the thread in the loop.
     */
    private volatile boolean stopFlag = false;

    @Override
    public void run() {
        JavaAgent.logger.info("ART data processor started.");
        while (!stopFlag) {
            try {
                // Null after the one-second wait with nothing queued; the loop then checks
                // stopFlag again.
                RawTransactionData raw = ARTQueue.getInstance().poll(1000);
                if (raw != null) {
                    process(raw);
                }
            } catch (InterruptedException ie) {
                // Interruption ends the loop at once, without waiting for stopFlag.
                break;
            } catch (Throwable th) {
                // Any other failure loses only this transaction, and the loop keeps running.
                JavaAgent.logger.warn("[ARTDataProcessor] Unable to process transaction. Exception: ", th);
            }
        }
        JavaAgent.logger.info("ART data processor stopped.");
    }

    private void process(RawTransactionData raw) throws Exception {
        // Application info carries the instance id, which exists only once the context registered.
        if (raw.getContextInfo() == null || !raw.isContextRegistered()) {
            JavaAgent.logger.debug("Dropping ART data of unregistered context. Trace id: {}", raw.getTraceid());
            return;
        }
        ARTData data = new ARTData(raw.getAppInfo());
        data.setTxnInfo(new TransactionInfo(raw));
        List<SpanInfo> spans = new ArrayList<>(raw.getSpans().size());
        for (int i = 0; i < raw.getSpans().size(); i++) {
            // Spans are numbered from 1 in list order, so the third span gets 3.
            spans.add(new SpanInfo(raw.getSpans().get(i), i + 1));
        }
        data.setSpansList(spans);
        ARTStore.getInstance().add(raw.getContextInfo(), data);
    }

    public void shutdown() {
        stopFlag = true;
    }
}
