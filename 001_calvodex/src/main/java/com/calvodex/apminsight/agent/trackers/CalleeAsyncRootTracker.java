package com.calvodex.apminsight.agent.trackers;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.sequence.SequenceBag;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.exception.ErrorRecord;
import com.calvodex.apminsight.agent.trackers.api.CustomAPITracker;

/**
 * Root of the work an async call runs on another thread. It carries its caller's trace id and
 * span; when it ends, its caller completes, and the caller later links this tree (and its error
 * records) into its own transaction. Its own sequence is not reported.
 */
public class CalleeAsyncRootTracker extends CustomAPITracker {

    private final CallerAsyncRootTracker caller;

    private SequenceBag<ErrorRecord> errorRecords;

    public CalleeAsyncRootTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args, CallerAsyncRootTracker caller) {
        super(pointcutProperties, thiz, args);
        // Work that runs inside another transaction is traced there, not joined to its caller.
        this.caller = SequenceSpace.SEQUENCE_BOOK.get().isActiveTransaction() ? null : caller;
        if (this.caller != null) {
            caller.callee = this;
            traceid = caller.getTraceID();
            parentSpanId = caller.getSpanID();
        }
    }

    @Override
    protected void quit() {
        errorRecords = SequenceSpace.SEQUENCE_BOOK.get().getLogRecordBag();
        super.quit();
        if (caller != null) {
            caller.markCompleted(null);
        }
    }

    SequenceBag<ErrorRecord> getErrorRecords() {
        return errorRecords;
    }
}
