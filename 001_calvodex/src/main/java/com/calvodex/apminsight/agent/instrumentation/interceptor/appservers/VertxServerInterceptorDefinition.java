/*
 * Starts a NettyServerTracker when Vert.x passes a request to the application's handler, and
 * completes it when the response's end runs, so the tracker spans from handler entry to the final
 * write. One definition matches both the request handler class and the response class, and
 * getTracker tells the two points apart only by the method name.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.appservers;

import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.http.ReactiveHttpRequest;
import com.calvodex.apminsight.agent.trackers.netty.NettyServerTracker;

/**
 * Vert.x HTTP server (4 and 5): Http1xServerRequestHandler.handle gives each HTTP/1 request to the
 * application's request handler (a Router, a Quarkus application, ...), and the response's end
 * (the private end(Buffer, promise) every end and write-and-end goes through) answers it.
 */
public class VertxServerInterceptorDefinition extends TracingInterceptorDefinition {

    public VertxServerInterceptorDefinition() {
        super(VertxServerInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new ClassMatcher("io/vertx/core/http/impl/Http1xServerRequestHandler"),
                        new ClassMatcher("io/vertx/core/http/impl/Http1xServerResponse")),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("handle", "(Lio/vertx/core/http/HttpServerRequest;)V"),
                        new MethodMatcher("end", "/\\(Lio/vertx/core/buffer/Buffer;Lio/vertx/core/.*PromiseInternal;\\)V/")));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        // end opens no tracker of its own. It hands the response (thisObj) to
        // NettyServerTracker.complete and returns null.
        if (methodName.equals("end")) {
            NettyServerTracker.complete(thisObj, -1, thisObj);
            return null;
        }
        // The only argument of handle is the HttpServerRequest. Its response() result, read
        // through ReactiveHttpRequest.call, goes to startRequest with it: the same response object
        // whose end later reaches complete.
        return NettyServerTracker.startRequest(new BasicPointcutProperties(className, methodName), thisObj, args, args[0], ReactiveHttpRequest.call(args[0], "response"));
    }
}
