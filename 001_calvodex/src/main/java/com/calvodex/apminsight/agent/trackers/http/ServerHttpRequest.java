package com.calvodex.apminsight.agent.trackers.http;

import java.util.List;
import java.util.Map;

/**
 * The incoming request as WebSeqRootTracker reads it, whatever server or framework received it.
 * WebSeqRootTracker goes on without a part that fails to be read.
 */
public abstract class ServerHttpRequest {

    public abstract String getRemoteIP();

    /**
     * The full URL without the query string.
     */
    public abstract String getRequestURL();

    public abstract String getMethod();

    public abstract String getContextPath();

    public abstract List<String> getHeaderNames();

    public abstract String getHeader(String name);

    public abstract void setCharacterEncoding(String encoding);

    public abstract String getQueryString();

    public abstract Map<String, String[]> getParameterMap();
}
