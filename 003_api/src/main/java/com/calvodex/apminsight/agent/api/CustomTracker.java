package com.calvodex.apminsight.agent.api;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.JavaAgentAPIHandler;
import com.calvodex.apminsight.agent.sequence.ErrorRecordRegistry;
import com.calvodex.apminsight.agent.sequence.SequenceBag;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.exception.ErrorRecord;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.util.StringUtils;

public final class CustomTracker {

    private Tracker tracker;

    /**
     * Instantiates a new Custom tracker.
     *
     * @param trackerName
     *         the custom tracker name
     */
    public CustomTracker(String trackerName) {
        this(trackerName, null);
    }

    /**
     * Instantiates a new Custom tracker.
     *
     * @param trackerName
     *         the custom tracker name
     * @param componentName
     *         the component name
     */
    public CustomTracker(String trackerName, String componentName) {
        try {
            tracker = JavaAgentAPIHandler.startTracker(trackerName, componentName);
        } catch (Throwable t) {
            // ignored
        }
    }

    /**
     * Stops the current tracker.
     */
    public void stop() {
        stop(null);
    }

    /**
     * Stops the current tracker and reports the exception if present.
     *
     * @param throwable
     *         the exception if any
     */
    public void stop(Throwable throwable) {
        try {
            JavaAgentAPIHandler.stopTracker(tracker, throwable);
            tracker = null;
        } catch (Throwable t) {
            // ignored
        }
    }

    /**
     * Reports the given exception.
     *
     * @param message
     *         the exception message
     * @param throwable
     *         the exception
     */
    public static void trackException(String message, Throwable throwable) {
        try {
            JavaAgentAPIHandler.handleException(System.currentTimeMillis(), message, throwable, null);
        } catch (Throwable t) {
            // ignored
        }
    }

    /**
     * Reports the given exception and tags it with the given trace id.
     *
     * @param message
     *         the exception message
     * @param throwable
     *         the exception
     * @param traceId
     *         the trace id
     */
    public static void trackException(String message, Throwable throwable, String traceId) {
        try {
            SequenceBag<ErrorRecord> errorRecordBag = null;
            if (!StringUtils.isEmptyString(traceId)) {
                errorRecordBag = ErrorRecordRegistry.getInstance().getErrorRecordBag(traceId);
            }
            if (errorRecordBag == null) {
                JavaAgent.logger.warn("Could not find active error records for the given trace id.");
            }
            JavaAgentAPIHandler.handleException(System.currentTimeMillis(), message, throwable, errorRecordBag);
        } catch (Throwable t) {
            // ignored
        }
    }

    /**
     * Reports the given exception.
     *
     * @param throwable
     *         the exception
     */
    public static void trackException(Throwable throwable) {
        if (throwable != null) {
            trackException(throwable.getMessage(), throwable);
        }
    }

    /**
     * Reports the given exception and tags it with the given trace id.
     *
     * @param throwable
     *         the exception
     * @param traceId
     *         the trace id
     */
    public static void trackException(Throwable throwable, String traceId) {
        if (throwable != null) {
            trackException(throwable.getMessage(), throwable, traceId);
        }
    }

    /**
     * Adds a custom parameter to the current tracker.
     *
     * @param key
     *         param key
     * @param value
     *         param value
     */
    public static void addParameter(String key, Object value) {
        try {
            JavaAgentAPIHandler.addParameter(key, value);
        } catch (Throwable t) {
            // ignored
        }
    }

    /**
     * Sets the transaction name of the transaction that the current tracker is part of
     *
     * @param transactionName
     *         the transaction name
     */
    public static void setTransactionName(String transactionName) {
        try {
            JavaAgentAPIHandler.setTransactionName(transactionName);
        } catch (Throwable t) {
            // ignored
        }
    }

    /**
     * Returns the trace id of the current root tracker, or null if none is available.
     */
    public static String getCurrentTraceId(){
        String traceId = null;
        try{
            traceId = SequenceSpace.SEQUENCE_BOOK.get().getRootTracker().getTraceID();
            if(StringUtils.isEmptyString(traceId)){
                traceId = null;
            }
        }catch(Throwable th){
            JavaAgent.logger.debug("Cannot fetch the current trace ID. Exception :" +th.getMessage());
        }
        return traceId;
    }
}
