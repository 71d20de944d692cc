package com.calvodex.apminsight.agent.instrumentation.interceptor.grpc;

import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.http.ReactiveHttpRequest;
import com.calvodex.apminsight.agent.trackers.netty.NettyServerTracker;

/**
 * Ends a gRPC server call's web transaction when the call is closed, with the HTTP status that
 * stands for the call's gRPC status code.
 */
public class GrpcServerCallInterceptorDefinition extends TracingInterceptorDefinition {
    /**
     * Indexed by gRPC code: OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND,
     * ALREADY_EXISTS, PERMISSION_DENIED, RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED,
     * OUT_OF_RANGE, UNIMPLEMENTED, INTERNAL, UNAVAILABLE, DATA_LOSS, UNAUTHENTICATED.
     */
    private static final int[] HTTP_STATUS = {200, 499, 500, 400, 504, 404, 409, 403, 429, 400, 409, 400, 501, 500, 503, 500, 401};

    public GrpcServerCallInterceptorDefinition() {
        super(GrpcServerCallInterceptorDefinition.class.getName(),
                new ClassTypeMatcher("io/grpc/ServerCall"),
                null,
                new MethodMatcher("close", "(Lio/grpc/Status;Lio/grpc/Metadata;)V"));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        int code = ((Number) ReactiveHttpRequest.call(ReactiveHttpRequest.call(args[0], "getCode"), "value")).intValue();
        NettyServerTracker.complete(thisObj, code >= 0 && code < HTTP_STATUS.length ? HTTP_STATUS[code] : 500, null);
        return null;
    }
}
