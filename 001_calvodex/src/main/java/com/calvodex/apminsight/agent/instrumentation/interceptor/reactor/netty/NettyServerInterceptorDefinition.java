package com.calvodex.apminsight.agent.instrumentation.interceptor.reactor.netty;

import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.http.ReactiveHttpRequest;
import com.calvodex.apminsight.agent.trackers.netty.ChannelDuplexTracker;
import com.calvodex.apminsight.agent.trackers.netty.NettyServerTracker;

/**
 * Reactor Netty's HTTP server (under WebFlux and Spring Cloud Gateway too). An HTTP/1 request read
 * by HttpTrafficHandler (a ChannelDuplexHandler) opens a ChannelDuplexTracker; HttpServerHandle
 * then applies the application's handler to the HttpServerOperations (request and response), a
 * NettyServerTracker inside it (the root for HTTP/2 and pipelined requests). onOutboundComplete or
 * onOutboundError of the operations ends the request.
 */
public class NettyServerInterceptorDefinition extends TracingInterceptorDefinition {

    public NettyServerInterceptorDefinition() {
        super(NettyServerInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new ClassMatcher("reactor/netty/http/server/HttpTrafficHandler"),
                        new ClassMatcher("reactor/netty/http/server/HttpServer$HttpServerHandle"),
                        new ClassMatcher("reactor/netty/http/server/HttpServerOperations")),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("channelRead", "(Lio/netty/channel/ChannelHandlerContext;Ljava/lang/Object;)V"),
                        new MethodMatcher("onStateChange", "(Lreactor/netty/Connection;Lreactor/netty/ConnectionObserver$State;)V"),
                        new MethodMatcher("onOutboundComplete", "()V"),
                        new MethodMatcher("onOutboundError", "(Ljava/lang/Throwable;)V")));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        switch (methodName) {
            case "channelRead":
                // Of the messages read, only the request has a uri().
                boolean request = !seqSpace.isActiveTransaction() && ReactiveHttpRequest.call(args[1], "uri") != null;
                return request ? new ChannelDuplexTracker(new BasicPointcutProperties(className, methodName), thisObj, args[1]) : null;
            case "onStateChange":
                // Every connection event passes here; the handler is applied on REQUEST_RECEIVED.
                if (!(args[1] instanceof Enum) || !((Enum<?>) args[1]).name().equals("REQUEST_RECEIVED")) {
                    return null;
                }
                BasicPointcutProperties pointcut = new BasicPointcutProperties(className, methodName);
                if (seqSpace.getRootTracker() instanceof ChannelDuplexTracker) {
                    ((ChannelDuplexTracker) seqSpace.getRootTracker()).expectResponse(args[0], args[0]);
                    return new NettyServerTracker(pointcut, thisObj, null, null, null);
                }
                return NettyServerTracker.startRequest(pointcut, thisObj, args, args[0], args[0]);
            case "onOutboundComplete":
                NettyServerTracker.complete(thisObj, -1, thisObj);
                return null;
            default:
                // onOutboundError(error): the server answers 500 unless the response had begun.
                NettyServerTracker.fail(thisObj, (Throwable) args[0], thisObj);
                return null;
        }
    }
}
