package com.calvodex.apminsight.agent.trackers.loggers;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.tracing.exception.ErrorThrowable;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;

/**
 * A log call that carried a Throwable, kept as a LOGGER span (e.g. "Logger.error") so the span
 * data names the logged exception. The error itself is counted through the sequence's log records.
 */
public class LoggedErrorTracker extends DefaultTracker {

    private final ErrorThrowable errorThrowable;

    public LoggedErrorTracker(String logMethod, ErrorThrowable errorThrowable) {
        super(new BasicPointcutProperties("Logger", logMethod, Component.LOGGER), null, null);
        this.errorThrowable = errorThrowable;
    }

    public ErrorThrowable getErrorThrowable() {
        return errorThrowable;
    }

    /**
     * Kept whatever its duration, like a tracker that threw.
     */
    @Override
    public boolean isErroneous() {
        return errorThrowable != null;
    }

    @Override
    public boolean isLeafTracker() {
        return true;
    }
}
