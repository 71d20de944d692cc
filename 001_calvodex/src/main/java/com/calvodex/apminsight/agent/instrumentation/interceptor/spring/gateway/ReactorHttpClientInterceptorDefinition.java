package com.calvodex.apminsight.agent.instrumentation.interceptor.spring.gateway;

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
 * Traces Reactor Netty HTTP client requests (the client of Spring Cloud Gateway and WebClient on
 * Netty): when the request is sent (requestWithBody) its headers get the distributed tracing
 * headers and the call waits under the HttpClientOperations, completed by the first inbound
 * message (the response head) or failed by an outbound error.
 */
public class ReactorHttpClientInterceptorDefinition extends TracingInterceptorDefinition {

    public ReactorHttpClientInterceptorDefinition() {
        super(ReactorHttpClientInterceptorDefinition.class.getName(), new AnyClassTypeMatcher(new ClassMatcher("reactor/netty/http/client/HttpClientConnect$HttpClientHandler"), new ClassMatcher("reactor/netty/http/client/HttpClientOperations")), null,
                new ManyMethodMatcher(new MethodMatcher("requestWithBody", "(Lreactor/netty/http/client/HttpClientOperations;)Lorg/reactivestreams/Publisher;"),
                        new MethodMatcher("onInboundNext", "(Lio/netty/channel/ChannelHandlerContext;Ljava/lang/Object;)V"), new MethodMatcher("onOutboundError", "(Ljava/lang/Throwable;)V")));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        if (methodName.equals("requestWithBody")) {
            DistributedTracingHeaders.addTo(HttpCallInfo.invoke(args[0], "requestHeaders"), "set", null);
            return new AsyncHttpCallTracker(new HttpClientPointcutProperties(className, methodName), thisObj, args, args[0], null, args[0]);
        }
        // onInboundNext(context, message): the first message is the response with its status.
        AsyncHttpCallTracker.complete(thisObj, args[args.length - 1]);
        return null;
    }
}
