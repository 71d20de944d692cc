package com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.async;

/**
 * Traces Apache HttpClient 5.x async requests made with a SimpleHttpRequest, until the returned
 * future completes.
 */
public class ApacheHttpClient5xAsyncInterceptorDefinition extends ApacheHttpClientAsyncInterceptorDefinition {

    public ApacheHttpClient5xAsyncInterceptorDefinition() {
        super(ApacheHttpClient5xAsyncInterceptorDefinition.class.getName(), "org/apache/hc/client5/http/impl/async/CloseableHttpAsyncClient",
                "(Lorg/apache/hc/client5/http/async/methods/SimpleHttpRequest;Lorg/apache/hc/core5/http/protocol/HttpContext;Lorg/apache/hc/core5/concurrent/FutureCallback;)Ljava/util/concurrent/Future;",
                "org/apache/hc/core5/concurrent/BasicFuture");
    }
}
