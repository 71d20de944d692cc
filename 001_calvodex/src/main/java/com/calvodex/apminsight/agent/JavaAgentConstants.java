package com.calvodex.apminsight.agent;

/**
 * Defaults of settings read outside JavaAgentConfig. Times are in seconds unless named ms.
 */
public interface JavaAgentConstants {
    boolean SQL_CAPTURE_ENABLED_DV = true;
    boolean SQL_CAPTURED_PARAMETRIZE_DV = true;
    float SQL_STACKTRACE_THRESHOLD_DV = 3f;
    boolean SHOW_METHOD_DESC_DV = false;
    /** ms */
    long ASYNC_TRACKERS_TTL_DV = 60000L;
    /** ms */
    long ASYNC_QUEUE_CHECK_INTERVAL_DV = 5000L;
}
