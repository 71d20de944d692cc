package com.calvodex.apminsight.agent.tracing.exception;

/**
 * An error of a transaction: a thrown exception or a logged one, with its time and message.
 */
public abstract class ErrorRecord {

    private final long time;

    private final String message;

    private final ErrorThrowable throwable;

    protected ErrorRecord(long time, String message, ErrorThrowable throwable) {
        this.time = time;
        this.message = message;
        this.throwable = throwable;
    }

    public long getTime() {
        return time;
    }

    public String getMessage() {
        return message;
    }

    public ErrorThrowable getThrowable() {
        return throwable;
    }

    /**
     * The level written in a trace's log info.
     */
    public abstract String getLevel();
}
