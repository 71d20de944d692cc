/*
 * Tracks Jetty's blocking send() on the request object itself and writes the distributed tracing
 * headers before the request goes out, so each traced send both gets a JavaHttpClientTracker and
 * carries headers tied to that tracker.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient;

import com.calvodex.apminsight.agent.instrumentation.interceptor.HttpClientPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.httpclient.DistributedTracingHeaders;
import com.calvodex.apminsight.agent.trackers.httpclient.HttpCallInfo;
import com.calvodex.apminsight.agent.trackers.httpclient.JavaHttpClientTracker;

import java.util.function.Consumer;

/**
 * Traces the blocking send() of Jetty's HttpClient requests (10/11 and 12); the headers go in through
 * Request.headers(Consumer of the mutable fields).
 */
public class JettyHttpClientInterceptorDefinition extends TracingInterceptorDefinition {

    public JettyHttpClientInterceptorDefinition() {
        // One exact ClassMatcher for each package the HttpRequest class is found in; the two
        // descriptors accept send() returning either ContentResponse type.
        super(JettyHttpClientInterceptorDefinition.class.getName(), new AnyClassTypeMatcher(new ClassMatcher("org/eclipse/jetty/client/transport/HttpRequest"), new ClassMatcher("org/eclipse/jetty/client/HttpRequest")), null,
                new MethodMatcher("send", new String[]{"()Lorg/eclipse/jetty/client/ContentResponse;", "()Lorg/eclipse/jetty/client/api/ContentResponse;"}));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        // The request is thisObj and is passed as the tracked request; no URL or connection is
        // given here.
        final JavaHttpClientTracker tracker = new JavaHttpClientTracker(new HttpClientPointcutProperties(className, methodName), thisObj, args, thisObj, null, null);
        // headers is called reflectively with a Consumer that receives the request's mutable
        // fields; the cast gives the lambda a functional target type, and capturing the tracker
        // ties the added headers to this call.
        HttpCallInfo.invoke(thisObj, "headers", (Consumer<Object>) fields -> DistributedTracingHeaders.addTo(fields, "put", tracker));
        return tracker;
    }
}
