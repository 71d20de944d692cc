/*
 * Traces Micronaut's Netty routing handler through two matched methods. accept opens tracking for
 * a routed request: a DefaultTracker step when the thread already has an active transaction,
 * otherwise a MicronautNettyTracker that starts one. writeResponse opens no tracker; it passes the
 * outbound access and the response to NettyServerTracker.complete, which ends the request.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.micronaut;

import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.micronaut.MicronautNettyTracker;
import com.calvodex.apminsight.agent.trackers.netty.NettyServerTracker;

/**
 * Micronaut 4's Netty server: RoutingInBoundHandler.accept(ctx, request, body, outboundAccess)
 * routes a request, writeResponse(outboundAccess, request, response, error) answers it.
 */
public class MicronautNettyInterceptorDefinition extends TracingInterceptorDefinition {

    public MicronautNettyInterceptorDefinition() {
        // Both descriptors are slash-delimited regexes; the ".*OutboundAccess" part matches the
        // outbound access type in whichever package it is declared.
        super(MicronautNettyInterceptorDefinition.class.getName(),
                new ClassMatcher("io/micronaut/http/server/netty/RoutingInBoundHandler"),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("accept", "/\\(Lio/netty/channel/ChannelHandlerContext;Lio/netty/handler/codec/http/HttpRequest;.*OutboundAccess;\\)V/"),
                        new MethodMatcher("writeResponse", "/\\(Lio/micronaut/http/server/netty/handler/.*OutboundAccess;.*\\)V/")));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        if (methodName.equals("writeResponse")) {
            // Per the matched signature, args[0] is the outbound access and args[2] the response.
            NettyServerTracker.complete(args[0], -1, args[2]);
            // Returning null means writeResponse itself is not timed.
            return null;
        }
        BasicPointcutProperties pointcut = new BasicPointcutProperties(className, methodName);
        // A request routed inside a running transaction is only a step of it, so it never starts a
        // second transaction.
        if (SequenceSpace.SEQUENCE_BOOK.get().isActiveTransaction()) {
            return new DefaultTracker(pointcut, thisObj, args);
        }
        return new MicronautNettyTracker(pointcut, thisObj, args);
    }
}
