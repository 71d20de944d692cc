package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.tracing.exception.ErrorRecord;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The error records of running transactions by trace id, so errors reported with a trace id from
 * any thread reach their transaction.
 */
public class ErrorRecordRegistry {

    private static final ErrorRecordRegistry INSTANCE = new ErrorRecordRegistry();

    private final Map<String, SequenceBag<ErrorRecord>> errorRecords = new ConcurrentHashMap<String, SequenceBag<ErrorRecord>>();

    public static ErrorRecordRegistry getInstance() {
        return INSTANCE;
    }

    public void onRootTrackerIdentified(String traceId, SequenceBag<ErrorRecord> errorRecordBag) {
        if (traceId != null && errorRecordBag != null) {
            errorRecords.put(traceId, errorRecordBag);
        }
    }

    public void remove(String traceId) {
        if (traceId != null) {
            errorRecords.remove(traceId);
        }
    }

    public SequenceBag<ErrorRecord> getErrorRecordBag(String traceId) {
        return traceId == null ? null : errorRecords.get(traceId);
    }
}
