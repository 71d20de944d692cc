/*
 * Read-only view of one traced invocation: its error, span and parent span ids, start, duration,
 * signature, pointcut and kind.
 */
package com.calvodex.apminsight.agent.trackers;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;

/**
 * One traced method invocation. Times are in milliseconds.
 */
public interface Tracker {

    Throwable getErrorCause();

    String getSpanID();

    String getParentSpanID();

    long getStartTime();

    int getDuration();

    String getTrackerSignature();

    PointcutProperties getPointcutProperties();

    boolean isErroneous();

    boolean isExternalTracker();
}
