package com.calvodex.apminsight.agent.instrumentation.interceptor.grpc;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.httpclient.HttpCallInfo;
import com.calvodex.apminsight.agent.trackers.httpclient.async.AsyncHttpCallTracker;

/**
 * Traces gRPC client calls (GRPC): Channel.newCall opens the call's tracker, named by the channel's
 * authority and the full method name, which waits under the returned ClientCall;
 * GrpcClientCallInterceptorDefinition takes it from there.
 */
public class GrpcChannelInterceptorDefinition extends TracingInterceptorDefinition {

    public GrpcChannelInterceptorDefinition() {
        super(GrpcChannelInterceptorDefinition.class.getName(), new ClassTypeMatcher("io/grpc/Channel"), null,
                new MethodMatcher("newCall", "(Lio/grpc/MethodDescriptor;Lio/grpc/CallOptions;)Lio/grpc/ClientCall;"));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        String url = "grpc://" + HttpCallInfo.invoke(thisObj, "authority") + "/" + HttpCallInfo.invoke(args[0], "getFullMethodName");
        return new AsyncHttpCallTracker(new BasicPointcutProperties(className, methodName, Component.GRPC), thisObj, args, null, url, null);
    }
}
