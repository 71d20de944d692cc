package com.calvodex.apminsight.agent.instrumentation.interceptor.grpc;

import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;

/**
 * The listeners of gRPC server calls (the stubs' own and the application's) receiving the request
 * messages and its end are steps of the call's web transaction.
 */
public class GrpcServerCallListenerInterceptorDefinition extends TracingInterceptorDefinition {

    public GrpcServerCallListenerInterceptorDefinition() {
        super(GrpcServerCallListenerInterceptorDefinition.class.getName(),
                new ClassTypeMatcher("io/grpc/ServerCall$Listener"),
                null,
                new ManyMethodMatcher(new MethodMatcher("onMessage", "(Ljava/lang/Object;)V"), new MethodMatcher("onHalfClose", "()V")));
    }
}
