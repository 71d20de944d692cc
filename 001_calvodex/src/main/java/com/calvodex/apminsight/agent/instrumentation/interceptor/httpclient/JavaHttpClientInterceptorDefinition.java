/*
 * Traces calls made through the JDK HTTP client and adds distributed tracing headers to outgoing
 * requests. A build call writes the headers into the builder before the request is built. A send
 * or sendAsync call opens a JavaHttpClientTracker unless one is already the current open tracker;
 * sendAsync in a transaction opens instead an AsyncHttpCallTracker, which lasts until its future
 * completes.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.HttpClientPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.httpclient.JavaHttpClientTracker;
import com.calvodex.apminsight.agent.trackers.httpclient.async.AsyncHttpCallTracker;

import java.lang.reflect.Method;

public class JavaHttpClientInterceptorDefinition extends TracingInterceptorDefinition {
    public JavaHttpClientInterceptorDefinition() {
        // Full descriptors pin the exact send and sendAsync overloads and the no-argument build;
        // HttpClient and HttpClientImpl are both matched, so one request can pass through two
        // instrumented send methods.
        super(JavaHttpClientInterceptorDefinition.class.getName(), new AnyClassTypeMatcher(new ClassMatcher("jdk/internal/net/http/HttpClientImpl"), new InterfaceTypeMatcher("java/net/http/HttpRequest$Builder"), new ClassMatcher("java/net/http/HttpClient")), null, new ManyMethodMatcher(new MethodMatcher("send", "(Ljava/net/http/HttpRequest;Ljava/net/http/HttpResponse$BodyHandler;)Ljava/net/http/HttpResponse;"), new MethodMatcher("build", "()Ljava/net/http/HttpRequest;"), new MethodMatcher("sendAsync", "(Ljava/net/http/HttpRequest;Ljava/net/http/HttpResponse$BodyHandler;Ljava/net/http/HttpResponse$PushPromiseHandler;Ljava/util/concurrent/Executor;)Ljava/util/concurrent/CompletableFuture;")));
    }

    @Override
    public Tracker getTracker(final String className, final String methodName, final Object thisObj, final Object[] args) {
        if (methodName.equals("build")) {
            this.setDTHeaderInRequest(thisObj);
        }
        else if (methodName.startsWith("send") && !(SequenceSpace.SEQUENCE_BOOK.get().getCurrentOpenTracker() instanceof JavaHttpClientTracker)) {
            if (methodName.equals("sendAsync") && SequenceSpace.SEQUENCE_BOOK.get().isActiveTransaction()) {
                return new AsyncHttpCallTracker(new HttpClientPointcutProperties(className, methodName), thisObj, args, args[0], null, null);
            }
            return new JavaHttpClientTracker(new HttpClientPointcutProperties(className, methodName), thisObj, args);
        }
        return null;
    }

    private void setDTHeaderInRequest(final Object builderImplObj) {
        try {
            final SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
            // Headers are added only when a config exists and distributed tracing is enabled;
            // header(String, String) is found by reflection on the runtime builder class.
            if (seqSpace.getConfig() != null && seqSpace.getConfig().isDistributedTracingEnabled()) {
                final Method m = builderImplObj.getClass().getMethod("header", String.class, String.class);
                m.invoke(builderImplObj, "X-Site24x7-Id", JavaAgent.getInstance().agentConfig.getDistributedTracingId());
                // Builds a W3C traceparent value from version, trace id, span id and flags, e.g.
                // trace id abc and span id def give 00-abc-def-01, where 01 marks the trace as
                // sampled.
                final String id = "00-" + seqSpace.getRootTracker().getTraceID() + "-" + seqSpace.getRootTracker().getSpanID() + "-01";
                m.invoke(builderImplObj, "traceparent", id);
                JavaAgent.logger.trace("[JavaHttpClientInterceptor] DT Outgoing request id added to header ");
            }
        }
        catch (final Throwable th) {
            // Any failure, a missing root tracker included, is logged, and the request is built
            // without the headers.
            JavaAgent.logger.warn("[JavaHttpClientInterceptor] Unable to set DT header in request. Exception: " + th.getMessage());
        }
    }
}
