package com.calvodex.apminsight.agent.tracing.exception;

/**
 * An exception logged at a warning level.
 */
public class WarningLogRecord extends ErrorRecord {

    public WarningLogRecord(long time, String message, ErrorThrowable throwable) {
        super(time, message, throwable);
    }

    @Override
    public String getLevel() {
        return "warning";
    }
}
