package com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient;

import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.httpclient.DistributedTracingHeaders;

/**
 * Adds the distributed tracing headers to the requests of the JDK's internal HTTP client, which
 * HttpURLConnection writes through writeRequests(MessageHeader, ...) once connected, when its own
 * request properties can no longer change. Nothing is tracked here.
 */
public class InternalSunHttpClientInterceptorDefinition extends TracingInterceptorDefinition {

    public InternalSunHttpClientInterceptorDefinition() {
        super(InternalSunHttpClientInterceptorDefinition.class.getName(), new ClassTypeMatcher("sun/net/www/http/HttpClient"), null,
                new MethodMatcher("writeRequests", "/\\(Lsun/net/www/MessageHeader;.*\\)V/"));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        DistributedTracingHeaders.addTo(args[0], "set", null);
        return null;
    }
}
