/*
 * Consumes completed sequences from SequenceHeaderQueue in a loop and turns each into metrics and,
 * when warranted, a stored trace. For every sequence it clears the error registry entry, skips
 * callee async roots, may hand raw data to the exporter instead, and filters web requests by
 * status and User-Agent. It then picks the metric namespace, walks the tracker tree for component
 * metrics, adds resource and exception metrics, and decides whether to keep a trace.
 * currSequenceNameSpace, txnTraceProfile and spanIdSet are reset per sequence and read by the
 * traversal and trace methods.
 */
package com.calvodex.apminsight.agent.sequence.process;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.art.RawTransactionData;
import com.calvodex.apminsight.agent.art.processor.ARTQueue;
import com.calvodex.apminsight.agent.business.txn.BusinessTransactionRuleEvaluator;
import com.calvodex.apminsight.agent.config.AbstractSequenceConfig;
import com.calvodex.apminsight.agent.metric.TraceReason;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.Metric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.metrics.MetricType;
import com.calvodex.apminsight.agent.metrics.ResponseTimeMetric;
import com.calvodex.apminsight.agent.metrics.store.MetricStore;
import com.calvodex.apminsight.agent.metrics.store.MetricStoreController;
import com.calvodex.apminsight.agent.sequence.ErrorRecordRegistry;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.sequence.SequenceHeaderQueue;
import com.calvodex.apminsight.agent.sequence.SequenceTrace;
import com.calvodex.apminsight.agent.sequence.SequenceTraceStore;
import com.calvodex.apminsight.agent.sequence.SequenceType;
import com.calvodex.apminsight.agent.sequence.TransactionTraceProfile;
import com.calvodex.apminsight.agent.trackers.AbstractTracker;
import com.calvodex.apminsight.agent.trackers.CalleeAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.RootTracker;
import com.calvodex.apminsight.agent.trackers.WebSeqRootTracker;
import com.calvodex.apminsight.agent.trackers.api.CustomAPITracker;
import com.calvodex.apminsight.agent.trackers.db.DatabaseTracker;
import com.calvodex.apminsight.agent.util.LRUMap;
import com.calvodex.org.apache.logging.log4j.Level;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

public class SequenceProcessor implements Runnable {
    /**
     * Set only by stop; the loop checks it between sequences.
     */
    private volatile boolean stopFlag = false;
    private static final short REST_AFTER = 120;
    private String currSequenceNameSpace = null;
    private Set<Integer> spanIdSet = new HashSet<Integer>();
    private TransactionTraceProfile txnTraceProfile = null;
    /**
     * Static and created anew in run, it holds, per namespace, the profile of the trace kept for
     * it so later sequences can be compared; it is built with a limit of 150.
     */
    private static LRUMap<String, TransactionTraceProfile> txnTraceProfileHolder = null;
    /**
     * A lowercased User-Agent containing any of these substrings causes the web transaction to be
     * dropped.
     */
    private List<String> userAgentsToIgnore = Arrays.asList(
            "sqlmap", "nikto", "acunetix", "nessus", "burpsuite",
            "nmap", "dirbuster", "zap", "w3af", "netsparker", "qualys","arachni"
    );

    public void run() {
        JavaAgent.logger.info("SequenceProcessor " + Thread.currentThread().getName() + " started.");
        txnTraceProfileHolder = new LRUMap<>(150);
        short restAfter = REST_AFTER;
        while (!stopFlag) {
            try {
                doProcessing();
                // The post-decrement pauses one second after every 121 sequences: the counter is
                // compared at 120, 119 and so on down to 0, and the pass that sees 0 sleeps and
                // resets it.
                if (restAfter-- == 0) {
                    Thread.sleep(1000);
                    restAfter = REST_AFTER;
                }
            } catch (Throwable th) {
                JavaAgent.logger.log(Level.WARN, "[SequenceProcessor]", th);
            }
        }
        JavaAgent.logger.info(Thread.currentThread().getName() + " quiting.");
    }

    private void doProcessing() throws Exception {
        SequenceHeader sh = SequenceHeaderQueue.take();
        RootTracker rootTracker = sh.getRootTracker();
        if(rootTracker!=null){
            // This runs before the skip checks, so the entry is removed even for sequences that
            // are then discarded.
            ErrorRecordRegistry.getInstance().remove(rootTracker.getTraceID());
        }

        if(rootTracker == null || rootTracker instanceof CalleeAsyncRootTracker) return;

        if(JavaAgent.getInstance().getAgentConfig().isDataExporterEnabled()){
            // With the exporter on, raw data is the only output, with no filtering, metrics or
            // traces.
            ARTQueue.getInstance().push(new RawTransactionData(sh));
            return;
        }

        if (rootTracker instanceof WebSeqRootTracker) {
            try {
                int statusCode = ((WebSeqRootTracker) rootTracker).getHttpRespCode();
                String statusCodeStr = String.valueOf(statusCode);

                Pattern httpCodesToIgnore = sh.getApplicationConfig().getWebSeqConfig().getHTTPErrorsToIgnorePattern();
                Pattern httpCodesToTrack = sh.getApplicationConfig().getWebSeqConfig().getHTTPErrorsToTrackPattern();
                // Only codes of 400 or above can be dropped: either the ignore pattern matches the
                // code, or a track pattern exists and does not match it. For example, with a track
                // pattern matching only 500, a 404 is dropped while a 200 is always kept.
                if (statusCode >= 400 && (httpCodesToIgnore.matcher(statusCodeStr).matches() ||
                        (httpCodesToTrack != null && !httpCodesToTrack.matcher(statusCodeStr).matches()))
                ) {
                    return; // Drop the transaction and return
                }
                Map httpHeaders =((WebSeqRootTracker)rootTracker).getRequestHttpHeaders();
                if (httpHeaders != null) {
                    List valuesList = (List) httpHeaders.get("User-Agent");
                    if (valuesList != null && !valuesList.isEmpty()) {
                        // Only the first header value is checked.
                        String userAgent = valuesList.get(0).toString().toLowerCase();
                        if (userAgentsToIgnore.stream().anyMatch(userAgent::contains)) {
                            JavaAgent.logger.debug("Dropping transaction {} with user agent: {}",sh.getUnnormalizedSeqNameSpace(),userAgent);
                            return;
                        }
                    }
                }
            }catch (Exception e){
                // A failure in these filters is logged and the sequence goes on as if it had
                // passed them.
                JavaAgent.logger.error("[Seq Processor] Error occurred while evaluating HTTP status code "+e.getMessage());
            }
        }

        try {
            // If normalization fails, it is logged and processing continues with the data as it
            // stands.
            sh.normalizeSequenceData();
        }catch (Throwable th){
            JavaAgent.logger.warn("[Seq Processor] Error occurred while normalizing sequence data "+th.getMessage());
        }

        BusinessTransactionRuleEvaluator evaluator = sh.getApplicationConfig().getBusinessTransactionRuleEvaluator();
        boolean isBusinessTxn = evaluator.evaluate(sh);
        if(isBusinessTxn && !evaluator.isGroupingAllowed()){
            // A business transaction that may not be grouped gets its own namespace, built from
            // the type prefix and the raw name, so it is not merged with others under a normalized
            // name.
            currSequenceNameSpace = sh.getSequenceType().getSequenceNamespacePrefix() + rootTracker.getUnnormalizedSeqName();
        }else{
            currSequenceNameSpace = rootTracker.getSequenceNameSpace();
        }

        if(isBusinessTxn){
            JavaAgent.logger.debug("Business txn identified. name: " + currSequenceNameSpace);
        }

        // A fresh profile is made per sequence; produceMetrics and
        // SeqMiscellaneousMetricsGenerator fill it before getTraceReason reads it.
        txnTraceProfile = new TransactionTraceProfile();
        txnTraceProfile.setDuration(rootTracker.getDuration());

        boolean isWebSeq = (sh.getSequenceType() == SequenceType.WEB_HTTP);
        if (isWebSeq && rootTracker instanceof WebSeqRootTracker) {
            WebSeqRootTracker webTracker = ((WebSeqRootTracker) rootTracker);
            txnTraceProfile.setIsDistributedTrace(webTracker.isDTHeaderPresent());
            if (webTracker.getHttpRespCode() >= 400) {
                txnTraceProfile.setHttpErrRespCode(webTracker.getHttpRespCode());
            }
        }


        // Cleared before the traversal, because span ids left from the previous sequence would
        // otherwise cut this walk short.
        spanIdSet.clear();
        // Web sequences record under the apdex type and all others under background; the same
        // metric data is then used as response time and component metric.
        MetricType metricType = isWebSeq ? MetricType.APDEX : MetricType.BACKGROUND;
        MetricStore metricStore = MetricStoreController.getMetricStore();
        Metric metric = metricStore.getMetric(sh.getContextName(), currSequenceNameSpace, metricType.getDisplayName(), metricType, false);
        ((ResponseTimeMetric) metric.getMetricData()).setContextName(sh.getContextName());
        ((ComponentMetric) metric.getMetricData()).markAsBusinessTxn(isBusinessTxn);
        produceMetrics((AbstractTracker) rootTracker, metric.getMetricData(),sh);
        SeqMiscellaneousMetricsGenerator.produceMetrics(sh, txnTraceProfile, metric.getMetricData());
        // Raw data is also pushed when ART is enabled or the application captures all
        // key-transaction traces; metrics are recorded either way.
        if(JavaAgent.getInstance().getAgentConfig().isARTEnabled() || (sh.getApplicationConfig().isKeyTxnCaptureAllTraces())){
            RawTransactionData rawTransactionData = new RawTransactionData(sh);
            ARTQueue.getInstance().push(rawTransactionData);
        }
        // Background sequences with fewer than two trackers keep their metrics but are never
        // traced.
        if (sh.getSequenceType() == SequenceType.BACKGROUND && sh.getTotalTrackersCount() < 2) {
            return;
        }
        produceTrace(sh);
    }

    // depth first traversal by tracker
    int produceMetrics(AbstractTracker tracker, MetricData metricData,SequenceHeader sh){
        int siblingsDuration = 0;
        while (tracker != null) {
            // spanIdSet is shared across the whole recursion, so a span id hash seen anywhere
            // earlier in this sequence stops the current chain.
            if (!spanIdSet.add(tracker.getSpanID().hashCode())) {
                JavaAgent.logger.trace("Infinite loop detected. Fixing it. Txn: {}:{}",currSequenceNameSpace,tracker.getTrackerSignature());
                break; // a repeated span id means the tracker chain loops
            }
            int childDuration = produceMetrics(tracker.child, metricData,sh);
            // Called after the child walk so the tracker receives its children's total.
            tracker.generateMetric(sh, childDuration, metricData);
            if(!(tracker instanceof CallerAsyncRootTracker)) {
                siblingsDuration += tracker.getDuration(); // async root tracker time should not be added to total sibling duration.
            }
            // External call counts and database time go into the trace profile, which
            // getTraceReason reads afterwards.
            if (tracker.isExternalTracker()) {
                txnTraceProfile.incrementExtCallCount();
            }
            if(tracker instanceof DatabaseTracker){
                txnTraceProfile.addSQLTime(tracker.getDuration());
            }
            if(tracker instanceof CustomAPITracker) {
                if (((CustomAPITracker)tracker).isCompleted()) {
                    tracker = tracker.sibling;
                } else {
                    tracker.sibling = null;
                    tracker = null;
                }
            } else {
                tracker = tracker.sibling;
            }
        }
        return siblingsDuration;
    }

    /**
     * Stores a trace only when tracing is enabled and getTraceReason gives a non-zero reason,
     * which is also recorded in the profile. Synthetic traces, and configs allowing duplicates,
     * store every trace under a key with a random suffix. Otherwise one trace per namespace is
     * kept, and it is replaced or supplemented only when the stored profile judges the new one
     * higher profile.
     */
    public void produceTrace(SequenceHeader sh){
        AbstractSequenceConfig config = sh.getSequenceConfig();
        if(!config.isSeqTraceEnabled()) return;

        int traceReason = getTraceReason(sh);
        txnTraceProfile.setTraceReason(traceReason);
        if(traceReason == 0) return; // no reason to trace

        ThreadLocalRandom threadLocalRandom = ThreadLocalRandom.current();

        if (traceReason == TraceReason.SYNTHETIC_MONITORING_TRACE.getValue()) {
            // keep all synthetic monitoring traces
            SequenceTraceStore.constructTraceAndPut(currSequenceNameSpace + String.valueOf(threadLocalRandom.nextLong()), sh, traceReason, true);
        } else if (config.canTraceDuplicate()) {
            // keep all traces
            SequenceTraceStore.constructTraceAndPut(currSequenceNameSpace + String.valueOf(threadLocalRandom.nextLong()), sh, traceReason);
        } else {
            TransactionTraceProfile traceProfile = txnTraceProfileHolder.get(currSequenceNameSpace);
            if (traceProfile == null) {
                SequenceTraceStore.constructTraceAndPut(currSequenceNameSpace, sh, traceReason);
                // The first traced sequence of a namespace sets the reference profile; later
                // high-profile sequences do not update it.
                txnTraceProfileHolder.put(currSequenceNameSpace, txnTraceProfile);
            } else if(traceProfile.isHighProfile(txnTraceProfile)){
                // The stored profile's reason replaces the one just computed for the comparisons
                // below.
                traceReason = traceProfile.getTraceReason();
                SequenceTrace existingTrace = SequenceTraceStore.get(currSequenceNameSpace);
                // The holder can still hold a profile after the store's entry is gone, in which
                // case a new trace is stored under the plain key.
                if (existingTrace == null) {
                    SequenceTraceStore.constructTraceAndPut(currSequenceNameSpace, sh, traceReason);
                } else {
                    SequenceTrace seqTrace = new SequenceTrace(sh, traceReason);
                    // a new exception, or an existing trace with a higher reason, is kept and the new trace is added separately
                    if (traceReason == TraceReason.NEW_EXCEPTION.getValue() || existingTrace.getTraceReason() > traceReason) {
                        // The random suffix keeps the added trace from overwriting the one under
                        // the plain namespace key.
                        SequenceTraceStore.put(currSequenceNameSpace + String.valueOf(threadLocalRandom.nextLong()), seqTrace);
                    } else {
                        SequenceTraceStore.replace(currSequenceNameSpace, seqTrace);// keep the recent trace
                    }
                }
            }
        }
    }

    /**
     * Returns the first matching reason in a fixed priority: synthetic key, erroneous sequence,
     * distributed trace header, delayed SQL, external call count above the limit, then duration
     * above the threshold; 0 means no trace. The last two rely on txnTraceProfile having been
     * filled by the metric pass. For example, a 5000 ms sequence matching no earlier reason, with
     * threshold 2000 and few external calls, returns SEQUENCE_HIGH_RESPONSETIME.
     */
    private int getTraceReason(SequenceHeader sh){
        RootTracker rootTracker = sh.getRootTracker();

        if (rootTracker instanceof WebSeqRootTracker && ((WebSeqRootTracker) rootTracker).getSyntheticKey() != null) {
            return TraceReason.SYNTHETIC_MONITORING_TRACE.getValue();
        }else if(sh.isSequenceErroneous()){
            return TraceReason.POINTCUT_EXPERIENCED_EXCEPTION.getValue();
        }else if(txnTraceProfile.isDistributedTrace()){
            return TraceReason.DISTRIBUTED_TRACE_PRESENT.getValue();
        }else if(sh.getRecentDelayedSql()!=null){
            return TraceReason.SQL_EXECUTION_DELAYED.getValue();
        }

        AbstractSequenceConfig config = sh.getSequenceConfig();
        if(txnTraceProfile.getExternalCallCount() > config.getTraceAfterExternalComponentCount()){
            return TraceReason.HIGH_EXT_COMPONENT_THROUGHPUT.getValue();
        }else if(txnTraceProfile.getDuration() > config.getSeqTraceThreshold()){
            return TraceReason.SEQUENCE_HIGH_RESPONSETIME.getValue();
        }else {
            return 0; // no reason to trace
        }
    }

    public void stop() {
        stopFlag = true;
        JavaAgent.logger.info("SequenceProcessor " + Thread.currentThread().getName() + " stopping.");
    }

    /**
     * Needs the holder created by run, and makes each namespace's next trace be stored as its
     * first.
     */
    public static void clearTransactionTraceProfiles(){
        txnTraceProfileHolder.clear();
    }
}
