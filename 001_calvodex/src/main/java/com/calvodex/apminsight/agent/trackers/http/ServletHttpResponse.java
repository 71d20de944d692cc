package com.calvodex.apminsight.agent.trackers.http;

import java.util.Collection;

/**
 * A javax or jakarta HttpServletResponse, called by reflection as ServletHttpRequest does.
 * Reading headers and the status needs Servlet 3.0.
 */
public class ServletHttpResponse extends ServerHttpResponse {
    private final Object response;
    private final Class<?> type;

    public ServletHttpResponse(Object response) {
        this.response = response;
        this.type = ServletHttpRequest.servletType(response.getClass(), "http.HttpServletResponse");
    }

    private Object call(String method, Object... args) {
        return ServletHttpRequest.invoke(type, response, method, args);
    }

    @Override
    public void addHeader(String name, String value) {
        call("addHeader", name, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Collection<String> getHeaderNames() {
        return (Collection<String>) call("getHeaderNames");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Collection<String> getHeaders(String name) {
        return (Collection<String>) call("getHeaders", name);
    }

    public int getStatus() {
        return (Integer) call("getStatus");
    }

    /**
     * The Content-Length the response has set, -1 when it has none (yet).
     */
    public long getContentLength() {
        String length = (String) call("getHeader", "Content-Length");
        return length == null ? -1 : Long.parseLong(length.trim());
    }
}
