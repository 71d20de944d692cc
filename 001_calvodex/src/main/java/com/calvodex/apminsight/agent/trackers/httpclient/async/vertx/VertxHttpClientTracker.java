package com.calvodex.apminsight.agent.trackers.httpclient.async.vertx;

import com.calvodex.apminsight.agent.instrumentation.interceptor.HttpClientPointcutProperties;
import com.calvodex.apminsight.agent.trackers.httpclient.DistributedTracingHeaders;
import com.calvodex.apminsight.agent.trackers.httpclient.async.AsyncHttpCallTracker;

/**
 * A Vert.x HTTP client request, from HttpClientImpl.doRequest(method, server, host, port, ssl,
 * requestURI, headers, ...). It waits under the hash code of the span id in the traceparent header
 * that the request options received (the request's own, which is also this tracker's span id), which
 * the response and exception handlers read back.
 */
public class VertxHttpClientTracker extends AsyncHttpCallTracker {

    public VertxHttpClientTracker(HttpClientPointcutProperties pointcutProperties, Object thiz, Object[] args) {
        this(pointcutProperties, thiz, args, DistributedTracingHeaders.spanId(args[6]));
    }

    private VertxHttpClientTracker(HttpClientPointcutProperties pointcutProperties, Object thiz, Object[] args, String requestSpanId) {
        super(pointcutProperties, thiz, args, null, (Boolean.TRUE.equals(args[4]) ? "https://" : "http://") + args[2] + ":" + args[3] + args[5], requestSpanId, requestSpanId);
    }
}
