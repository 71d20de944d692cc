package com.calvodex.apminsight.agent.instrumentation.interceptor.resteasy;

import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.netty.NettyServerTracker;

/**
 * RESTEasy Reactive (Quarkus REST): the handler that invokes the resource method is a step of the
 * request's web transaction, or, for a blocking endpoint run on a worker thread, joined to it by
 * the Vert.x response its request context unwraps to.
 */
public class ResteasyReactiveServerHandlerInterceptorDefinition extends TracingInterceptorDefinition {

    public ResteasyReactiveServerHandlerInterceptorDefinition() {
        super(ResteasyReactiveServerHandlerInterceptorDefinition.class.getName(),
                new ClassMatcher("org/jboss/resteasy/reactive/server/handlers/InvocationHandler"),
                null,
                new MethodMatcher("handle", "(Lorg/jboss/resteasy/reactive/server/core/ResteasyReactiveRequestContext;)V"));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        Object response = null;
        try {
            Class<?> type = Class.forName("io.vertx.core.http.HttpServerResponse", false, args[0].getClass().getClassLoader());
            response = args[0].getClass().getMethod("unwrap", Class.class).invoke(args[0], type);
        } catch (Exception e) {
            // Not on Vert.x: a step inside a transaction only.
        }
        return NettyServerTracker.joinResponse(new BasicPointcutProperties(className, methodName), thisObj, args, response);
    }
}
