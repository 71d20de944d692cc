package com.calvodex.apminsight.agent.sequence;

/**
 * Per-thread state that trackers hand on to the trackers closing after them, closed together with
 * the thread's SequenceSpace. It holds the error last recorded, so that an exception propagating
 * through several trackers is recorded once.
 */
public class HandHoldingSpace {

    public static final ThreadLocal<HandHoldingSpace> SPACE = new ThreadLocal<HandHoldingSpace>() {
        @Override
        protected HandHoldingSpace initialValue() {
            return new HandHoldingSpace();
        }
    };

    private Throwable recordedError;

    public boolean isErrorRecorded(Throwable th) {
        return recordedError == th;
    }

    public void setRecordedError(Throwable th) {
        recordedError = th;
    }

    public void close() {
        recordedError = null;
        SPACE.remove();
    }
}
