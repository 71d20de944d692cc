/*
 * One definition serves two hooks: execute() of any Call opens a JavaHttpClientTracker over the
 * call's request, and build() of Request.Builder writes the tracing headers into the builder
 * without being tracked.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient;

import com.calvodex.apminsight.agent.instrumentation.interceptor.HttpClientPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.httpclient.DistributedTracingHeaders;
import com.calvodex.apminsight.agent.trackers.httpclient.HttpCallInfo;
import com.calvodex.apminsight.agent.trackers.httpclient.JavaHttpClientTracker;

/**
 * Traces OkHttp 3/4 calls: Call.execute gets a JavaHttpClientTracker. Requests are immutable, so the
 * headers go into Request.Builder.build, which OkHttp also runs for the network request inside the
 * call.
 */
public class OkHttpClientInterceptorDefinition extends TracingInterceptorDefinition {

    public OkHttpClientInterceptorDefinition() {
        // InterfaceTypeMatcher catches every Call implementation, while the builder is matched by
        // its exact nested class name; the descriptors keep to the synchronous execute() returning
        // Response and to build() returning Request.
        super(OkHttpClientInterceptorDefinition.class.getName(), new AnyClassTypeMatcher(new InterfaceTypeMatcher("okhttp3/Call"), new ClassMatcher("okhttp3/Request$Builder")), null,
                new ManyMethodMatcher(new MethodMatcher("execute", "()Lokhttp3/Response;"), new MethodMatcher("build", "()Lokhttp3/Request;")));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        // build is checked first: it runs on a Request.Builder, where there is no request to
        // track, only headers to add through the builder's header method.
        if (methodName.equals("build")) {
            DistributedTracingHeaders.addTo(thisObj, "header", null);
            // Returning null leaves build() untimed.
            return null;
        }
        // For execute, the tracked request is read reflectively from the call's request(); URL and
        // connection stay null.
        return new JavaHttpClientTracker(new HttpClientPointcutProperties(className, methodName), thisObj, args, HttpCallInfo.invoke(thisObj, "request"), null, null);
    }
}
