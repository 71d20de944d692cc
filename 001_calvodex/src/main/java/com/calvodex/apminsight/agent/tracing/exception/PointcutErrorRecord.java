package com.calvodex.apminsight.agent.tracing.exception;

/**
 * An exception thrown out of a traced method.
 */
public class PointcutErrorRecord extends ErrorRecord {

    public PointcutErrorRecord(long time, String message, ErrorThrowable throwable) {
        super(time, message, throwable);
    }

    @Override
    public String getLevel() {
        return "exception";
    }
}
