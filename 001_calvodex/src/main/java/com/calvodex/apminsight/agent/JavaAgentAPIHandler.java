package com.calvodex.apminsight.agent;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.metric.MetricConstants;
import com.calvodex.apminsight.agent.metrics.AppParamMetric;
import com.calvodex.apminsight.agent.metrics.MetricType;
import com.calvodex.apminsight.agent.metrics.store.MetricStoreController;
import com.calvodex.apminsight.agent.sequence.SequenceBag;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.exception.ErrorRecord;
import com.calvodex.apminsight.agent.tracing.exception.ErrorThrowable;
import com.calvodex.apminsight.agent.tracing.exception.PointcutErrorRecord;
import com.calvodex.apminsight.agent.trackers.AbstractTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.api.CustomAPITracker;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.objectweb.asm.Opcodes;

/**
 * Backend of the public API (CustomTracker, CustomMetric). Every call works on the calling
 * thread's transaction; the API classes catch whatever is thrown here.
 */
public class JavaAgentAPIHandler {

    private static final String API_TRACKER_CLASS = "com/calvodex/apminsight/agent/api/CustomTracker";

    public static void increment(String key, double factor) {
        recordAppParam(key, factor, MetricConstants.AP_METRIC_NAME_SUM);
    }

    public static void average(String key, double value) {
        recordAppParam(key, value, MetricConstants.AP_METRIC_NAME_AVERAGE);
    }

    /**
     * The current store holds one APP_PARAMS metric per kind ("sum", "average"), with the values
     * by key.
     */
    private static void recordAppParam(String key, double value, String kind) {
        AppParamMetric data = (AppParamMetric) MetricStoreController.getMetricStore()
                .getMetric("", MetricConstants.AP_METRIC_NAMESPACE, kind, MetricType.APP_PARAMS, true).getMetricData();
        synchronized (data) {
            data.recordData(key, value, kind);
        }
    }

    /**
     * Opens a tracker named trackerName: a background transaction of that name when the thread has
     * none, else a step of the current one. Null when the sequence does not take it.
     */
    public static Tracker startTracker(String trackerName, String componentName) {
        // A sequence marked to be discarded keeps its root alone, so that it is dropped.
        if (SequenceSpace.SEQUENCE_BOOK.get().listenBlockFlag == 1) {
            return null;
        }
        CustomAPITracker tracker = new CustomAPITracker(pointcut(API_TRACKER_CLASS, trackerName, trackerName, componentName), null, null);
        tracker.setCustomSequenceName(trackerName);
        return SequenceSpace.SEQUENCE_BOOK.get().transformTracker(tracker);
    }

    /**
     * Closes the tracker as woven code closes its trackers; a failure unlinks it.
     */
    public static void stopTracker(Tracker tracker, Throwable throwable) {
        if (tracker == null) {
            return;
        }
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        try {
            ((AbstractTracker) tracker).quit(throwable == null ? Opcodes.RETURN : Opcodes.ATHROW, throwable);
            seqSpace.cleanAndUpdate(tracker);
        } catch (Throwable th) {
            JavaAgent.logger.warn("Unable to stop the tracker {}: {}", tracker.getTrackerSignature(), th.toString());
            seqSpace.cleanAndUpdateOnTrackerError(tracker);
        }
    }

    /**
     * Records the exception in the given error bag (the transaction of a trace id), else in the
     * current transaction; outside a transaction it is dropped.
     */
    public static void handleException(long time, String message, Throwable throwable, SequenceBag<ErrorRecord> errorRecords) {
        if (throwable == null) {
            return;
        }
        if (errorRecords == null) {
            SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
            if (!seqSpace.isActiveTransaction()) {
                return;
            }
            errorRecords = seqSpace.getLogRecordBag();
        }
        errorRecords.add(new PointcutErrorRecord(time, message, new ErrorThrowable(throwable)));
    }

    public static void addParameter(String key, Object value) {
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        if (seqSpace.isActiveTransaction()) {
            seqSpace.addCustomParameter(key, String.valueOf(value));
        }
    }

    public static void setTransactionName(String transactionName) {
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        if (seqSpace.isActiveTransaction()) {
            seqSpace.setTransactionName(transactionName);
        }
    }

    /**
     * Pointcut of an API or annotated tracker: shown under name when one is given, reported as the
     * named component (APP CODE when none).
     */
    public static BasicPointcutProperties pointcut(String className, String methodName, final String name, String component) {
        Component comp = StringUtils.isEmptyString(component) ? Component.APP_CODE : Component.get(component);
        if (StringUtils.isEmptyString(name)) {
            return new BasicPointcutProperties(className, methodName, comp);
        }
        return new BasicPointcutProperties(className, methodName, comp) {
            @Override
            public String getSignature() {
                return name;
            }
        };
    }
}
