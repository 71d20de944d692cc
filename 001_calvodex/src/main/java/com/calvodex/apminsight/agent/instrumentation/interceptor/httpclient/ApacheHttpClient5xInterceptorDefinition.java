/*
 * Points the 4.x tracing (the inherited getTracker, URL building and headers) at HttpClient 5.x
 * classic clients by swapping only the class and method matchers.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient;

import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;

/**
 * Traces Apache HttpClient 5.x classic calls, which end in the same doExecute(target, request,
 * context) as 4.x.
 */
public class ApacheHttpClient5xInterceptorDefinition extends ApacheHttpClientInterceptorDefinition {

    public ApacheHttpClient5xInterceptorDefinition() {
        // The ClassTypeMatcher also takes subtypes of CloseableHttpClient, and the descriptor pins
        // the 5.x core types, so only the three-argument doExecute is matched; its arguments come
        // in the same target, request order that getTracker reads.
        super(ApacheHttpClient5xInterceptorDefinition.class.getName(), new ClassTypeMatcher("org/apache/hc/client5/http/impl/classic/CloseableHttpClient"),
                new MethodMatcher("doExecute", "(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/ClassicHttpRequest;Lorg/apache/hc/core5/http/protocol/HttpContext;)Lorg/apache/hc/client5/http/impl/classic/CloseableHttpResponse;"));
    }
}
