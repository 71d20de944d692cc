package com.calvodex.apminsight.agent.tracing.exception;

import com.calvodex.apminsight.agent.tracing.StackTrace;

/**
 * A recorded throwable. Two records of the same Throwable object are equal, so a logged exception
 * that is also thrown counts once.
 */
public class ErrorThrowable {

    private final Throwable throwable;

    private StackTrace stackTrace;

    public ErrorThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public String getThrowableClass() {
        return throwable.getClass().getName();
    }

    public String getThrowableLocalizedMessage() {
        return throwable.getLocalizedMessage();
    }

    /**
     * Built on first use, filtered as configured.
     */
    public StackTrace getStackTrace() {
        if (stackTrace == null) {
            stackTrace = new StackTrace(throwable.getStackTrace());
        }
        return stackTrace;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ErrorThrowable && ((ErrorThrowable) o).throwable == throwable;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(throwable);
    }
}
