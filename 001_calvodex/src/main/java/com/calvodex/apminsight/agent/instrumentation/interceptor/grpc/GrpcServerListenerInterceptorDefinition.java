package com.calvodex.apminsight.agent.instrumentation.interceptor.grpc;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.http.ReactiveHttpRequest;
import com.calvodex.apminsight.agent.trackers.netty.NettyServerTracker;

/**
 * gRPC server calls: halfClosed of the call's stream listener (the request is in; unary and
 * server-streaming service methods run within it) opens the call's web transaction, a POST to its
 * full method name ("package.Service/Method"); the call's close ends it.
 */
public class GrpcServerListenerInterceptorDefinition extends TracingInterceptorDefinition {

    public GrpcServerListenerInterceptorDefinition() {
        super(GrpcServerListenerInterceptorDefinition.class.getName(),
                new ClassMatcher("io/grpc/internal/ServerCallImpl$ServerStreamListenerImpl"),
                null,
                new MethodMatcher("halfClosed", "()V"));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        if (SequenceSpace.SEQUENCE_BOOK.get().isActiveTransaction()) {
            return null;
        }
        try {
            Object call = ReactiveHttpRequest.field(thisObj, "call");
            Object authority = ReactiveHttpRequest.call(call, "getAuthority");
            Object method = ReactiveHttpRequest.call(ReactiveHttpRequest.call(call, "getMethodDescriptor"), "getFullMethodName");
            String url = "http://" + (authority == null ? "localhost" : authority) + "/" + method;
            return new NettyServerTracker(new BasicPointcutProperties(className, methodName), thisObj, new ReactiveHttpRequest(call, url, "POST"), null, call);
        } catch (ReflectiveOperationException e) {
            JavaAgent.logger.warn("[gRPC] Unable to read the server call. Exception: " + e.getMessage());
            return null;
        }
    }
}
