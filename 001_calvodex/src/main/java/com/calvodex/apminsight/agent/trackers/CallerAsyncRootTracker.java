package com.calvodex.apminsight.agent.trackers;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.sequence.SequenceBag;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.tracing.exception.ErrorRecord;
import com.calvodex.apminsight.agent.tracing.exception.ErrorThrowable;
import com.calvodex.apminsight.agent.tracing.exception.PointcutErrorRecord;

/**
 * An async call started inside a transaction. It lasts until the call completes (markCompleted,
 * markFailed, or the work's CalleeAsyncRootTracker ending); the transaction waits for that in
 * AsyncSequenceProcessor, which then links the callee's tree under this tracker.
 */
public class CallerAsyncRootTracker extends DefaultTracker {

    private final RootTracker rootTracker;

    private final SequenceBag<ErrorRecord> errorRecords;

    volatile CalleeAsyncRootTracker callee;

    private volatile boolean completed;

    private volatile boolean timedOut;

    private volatile boolean quitDone;

    private boolean calleeLinked;

    public CallerAsyncRootTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        rootTracker = seqSpace.getRootTracker();
        errorRecords = seqSpace.getLogRecordBag();
    }

    @Override
    protected void quit() {
        super.quit();
        quitDone = true;
    }

    /**
     * Records the object whose completion ends this call (a future, request or context), keyed by
     * its hash code.
     */
    public void setCallbackObj(Object callbackObj) {
        if (callbackObj != null) {
            AsyncTracerService.getInstance().addToWaitList(callbackObj.hashCode(), this);
        }
    }

    public void markCompleted(Object result) {
        complete();
    }

    /**
     * A failure after the method returned goes straight into the transaction's error records;
     * before that, quit records it.
     */
    public void markFailed(Throwable th) {
        if (th != null && errorCause == null) {
            errorCause = th;
            if (quitDone) {
                errorRecords.add(new PointcutErrorRecord(System.currentTimeMillis(), th.getMessage(), new ErrorThrowable(th)));
            }
        }
        complete();
    }

    private synchronized void complete() {
        if (!completed) {
            duration = Math.max(duration, (int) (System.currentTimeMillis() - startTime));
            completed = true;
        }
    }

    /**
     * Gives up waiting: the transaction is reported with what has completed.
     */
    public void markTimedOut() {
        timedOut = true;
    }

    /**
     * Also true once the call is older than async.tracker.ttl, whatever its work is doing.
     */
    public boolean isTxnCompleted() {
        CalleeAsyncRootTracker calleeTracker = callee;
        return timedOut || System.currentTimeMillis() - startTime >= AsyncTracerService.getInstance().getTtl() || (completed && (calleeTracker == null || calleeTracker.isCompleted()));
    }

    /**
     * Appends the completed callee as the last child of this tracker, once.
     */
    public synchronized void linkCalleeTracker() {
        CalleeAsyncRootTracker calleeTracker = callee;
        if (calleeLinked || calleeTracker == null || !calleeTracker.isCompleted()) {
            return;
        }
        calleeLinked = true;
        appendChild(calleeTracker);
        if (calleeTracker.getErrorRecords() != null && calleeTracker.getErrorRecords() != errorRecords) {
            for (ErrorRecord record : calleeTracker.getErrorRecords()) {
                errorRecords.add(record);
            }
        }
    }

    public String getSequenceName() {
        return rootTracker.getSequenceName();
    }

    public String getTraceID() {
        return rootTracker.getTraceID();
    }
}
