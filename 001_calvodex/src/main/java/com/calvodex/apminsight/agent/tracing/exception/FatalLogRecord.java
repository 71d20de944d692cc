package com.calvodex.apminsight.agent.tracing.exception;

/**
 * An exception logged at an error or fatal level.
 */
public class FatalLogRecord extends ErrorRecord {

    public FatalLogRecord(long time, String message, ErrorThrowable throwable) {
        super(time, message, throwable);
    }

    @Override
    public String getLevel() {
        return "fatal";
    }
}
