package com.calvodex.apminsight.agent.trackers.http;

import java.util.List;
import java.util.Map;

/**
 * The incoming request as WebSeqRootTracker reads it, whatever server or framework received it.
 * Each server's subclass overrides what its request offers; what it does not offer fails, and
 * WebSeqRootTracker then goes on without that part.
 */
public abstract class ServerHttpRequest {

    private <T> T unsupported() {
        throw new UnsupportedOperationException(getClass().getName());
    }

    public String getRemoteIP() {
        return unsupported();
    }

    /**
     * The full URL without the query string.
     */
    public String getRequestURL() {
        return unsupported();
    }

    public String getMethod() {
        return unsupported();
    }

    public String getContextPath() {
        return unsupported();
    }

    public List<String> getHeaderNames() {
        return unsupported();
    }

    public String getHeader(String name) {
        return unsupported();
    }

    public void setCharacterEncoding(String encoding) {
        unsupported();
    }

    public String getQueryString() {
        return unsupported();
    }

    public Map<String, String[]> getParameterMap() {
        return unsupported();
    }
}
