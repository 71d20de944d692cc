package com.calvodex.apminsight.agent.instrumentation.interceptor.quarkus;

import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.http.ReactiveHttpRequest;
import com.calvodex.apminsight.agent.trackers.netty.NettyServerTracker;

/**
 * Quarkus reactive routes on Vert.x: a route's handler (a generated RouteHandler) is a step of the
 * Vert.x request's web transaction, or, for a blocking route run on a worker thread, joined to it
 * by the request's response.
 */
public class QuarkusVertxInterceptorDefinition extends TracingInterceptorDefinition {

    public QuarkusVertxInterceptorDefinition() {
        super(QuarkusVertxInterceptorDefinition.class.getName(),
                new ClassTypeMatcher("io/quarkus/vertx/web/runtime/RouteHandler"),
                null,
                new MethodMatcher("handle", "(Lio/vertx/ext/web/RoutingContext;)V"));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        return NettyServerTracker.joinResponse(new BasicPointcutProperties(className, methodName), thisObj, args, ReactiveHttpRequest.call(args[0], "response"));
    }
}
