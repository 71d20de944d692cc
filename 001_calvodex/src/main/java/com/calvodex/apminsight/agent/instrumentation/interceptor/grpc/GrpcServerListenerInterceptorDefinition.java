/*
 * getTracker handles two entry points, told apart by method name. startCall, outside an active
 * transaction, opens a NettyServerTracker for the call with a ReactiveHttpRequest whose headers
 * are read from the call's Metadata, so the distributed tracing headers there reach the
 * transaction. halfClosed on ServerStreamListenerImpl finds that transaction through the
 * listener's call field and joins it. The same ServerCall object is the one
 * GrpcServerCallInterceptorDefinition completes on close.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.grpc;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.http.ReactiveHttpRequest;
import com.calvodex.apminsight.agent.trackers.httpclient.HttpCallInfo;
import com.calvodex.apminsight.agent.trackers.netty.NettyServerTracker;

/**
 * gRPC server calls: ServerCallHandler.startCall(call, headers) (the call starts; its request
 * metadata carries the distributed tracing headers) opens the call's web transaction, a POST to its
 * full method name ("package.Service/Method"); halfClosed of the call's stream listener (the request
 * is in; unary and server-streaming service methods run within it) is joined to it; the call's
 * close ends it.
 */
public class GrpcServerListenerInterceptorDefinition extends TracingInterceptorDefinition {

    public GrpcServerListenerInterceptorDefinition() {
        super(GrpcServerListenerInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new ClassMatcher("io/grpc/internal/ServerCallImpl$ServerStreamListenerImpl"), new InterfaceTypeMatcher("io/grpc/ServerCallHandler")),
                null,
                new ManyMethodMatcher(new MethodMatcher("halfClosed", "()V"), new MethodMatcher("startCall", "(Lio/grpc/ServerCall;Lio/grpc/Metadata;)Lio/grpc/ServerCall$Listener;")));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        try {
            if (methodName.equals("halfClosed")) {
                // The call field of ServerStreamListenerImpl leads back to the ServerCall the
                // transaction was opened for.
                return NettyServerTracker.joinResponse(new BasicPointcutProperties(className, methodName), thisObj, args, ReactiveHttpRequest.field(thisObj, "call"));
            }
            // A startCall made while a transaction is already active opens no second transaction.
            if (SequenceSpace.SEQUENCE_BOOK.get().isActiveTransaction()) {
                return null;
            }
            Object call = args[0];
            final Object metadata = args[1];
            Object authority = ReactiveHttpRequest.call(call, "getAuthority");
            Object method = ReactiveHttpRequest.call(ReactiveHttpRequest.call(call, "getMethodDescriptor"), "getFullMethodName");
            String url = "http://" + (authority == null ? "localhost" : authority) + "/" + method;
            return new NettyServerTracker(new BasicPointcutProperties(className, methodName), thisObj, new ReactiveHttpRequest(call, url, "POST") {
                @Override
                public String getHeader(String name) {
                    // Each header is looked up as an ASCII Metadata key, and a missing header
                    // gives null. A reflective failure is rethrown unchecked with the header name
                    // as its message.
                    try {
                        Object value = HttpCallInfo.invoke(metadata, "get", GrpcClientCallInterceptorDefinition.key(metadata, name));
                        return value == null ? null : value.toString();
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(name, e);
                    }
                }
            }, null, call);
        } catch (ReflectiveOperationException e) {
            // A reflective failure while reading the call leaves it untraced rather than failing
            // startCall or halfClosed.
            JavaAgent.logger.warn("[gRPC] Unable to read the server call. Exception: " + e.getMessage());
            return null;
        }
    }
}
