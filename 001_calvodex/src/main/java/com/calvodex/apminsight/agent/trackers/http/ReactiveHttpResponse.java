package com.calvodex.apminsight.agent.trackers.http;

import java.util.Collection;
import java.util.Collections;

/**
 * The response of a server, read as ReactiveHttpRequest reads its request.
 */
public class ReactiveHttpResponse extends ServerHttpResponse {
    private final Object response;

    public ReactiveHttpResponse(Object response) {
        this.response = response;
    }

    private Object headers() {
        return ReactiveHttpRequest.headers(response, "responseHeaders");
    }

    @Override
    public void addHeader(String name, String value) {
        ReactiveHttpRequest.callWith(headers(), "add", name, value);
    }

    @Override
    protected Collection<String> getHeaderNames() {
        return ReactiveHttpRequest.headerNames(headers());
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Collection<String> getHeaders(String name) {
        Object headers = headers();
        Object values;
        try {
            values = ReactiveHttpRequest.callWith(headers, "getAll", name);
        } catch (IllegalStateException e) {
            values = ReactiveHttpRequest.callWith(headers, "get", name);
        }
        return values instanceof Collection ? (Collection<String>) values : Collections.singletonList(String.valueOf(values));
    }

    /**
     * The status code of a response object (an int, or an object with code() or value()); 200,
     * the servers' default, when none is set.
     */
    public static int getStatus(Object response) {
        Object status = ReactiveHttpRequest.call(response, "getStatusCode", "code", "status", "getStatus");
        if (status != null && !(status instanceof Number)) {
            status = ReactiveHttpRequest.call(status, "code", "value", "getCode");
        }
        return status instanceof Number ? ((Number) status).intValue() : 200;
    }
}
