package com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.async;

import com.calvodex.apminsight.agent.instrumentation.interceptor.HttpClientPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.httpclient.DistributedTracingHeaders;
import com.calvodex.apminsight.agent.trackers.httpclient.HttpCallInfo;
import com.calvodex.apminsight.agent.trackers.httpclient.async.AsyncHttpCallTracker;

/**
 * Traces AsyncHttpClient requests (executeRequest(Request, AsyncHandler), where the other forms
 * end): the request's headers get the distributed tracing headers, and the call waits under the
 * returned NettyResponseFuture until it is done or aborted. The response is not read there: the
 * future's value is not set yet when done() starts.
 */
public class AsyncHttpClientInterceptorDefinition extends TracingInterceptorDefinition {

    public AsyncHttpClientInterceptorDefinition() {
        super(AsyncHttpClientInterceptorDefinition.class.getName(), new AnyClassTypeMatcher(new ClassMatcher("org/asynchttpclient/DefaultAsyncHttpClient"), new ClassMatcher("org/asynchttpclient/netty/NettyResponseFuture")), null,
                new ManyMethodMatcher(new MethodMatcher("executeRequest", "(Lorg/asynchttpclient/Request;Lorg/asynchttpclient/AsyncHandler;)Lorg/asynchttpclient/ListenableFuture;"),
                        new MethodMatcher("done", "()V"), new MethodMatcher("abort", "(Ljava/lang/Throwable;)V")));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        if (!methodName.equals("executeRequest")) {
            AsyncHttpCallTracker.complete(thisObj, args.length > 0 ? args[0] : null);
            return null;
        }
        DistributedTracingHeaders.addTo(HttpCallInfo.invoke(args[0], "getHeaders"), "set", null);
        return new AsyncHttpCallTracker(new HttpClientPointcutProperties(className, methodName), thisObj, args, args[0], null, null);
    }
}
