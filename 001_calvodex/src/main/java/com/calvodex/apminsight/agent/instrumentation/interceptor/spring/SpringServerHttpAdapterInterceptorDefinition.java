/*
 * Two methods drive one NettyServerTracker lifecycle. HttpWebHandlerAdapter.handle starts the
 * request from its request and response arguments. doCommit, on AbstractServerHttpResponse or any
 * subclass, completes it. The response that handle receives as its second argument is the object
 * whose doCommit later runs, and complete is given that object. The call to handle therefore has
 * to come before the commit for the completion to have a request to close.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.spring;

import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.netty.NettyServerTracker;

/**
 * Spring WebFlux: HttpWebHandlerAdapter.handle(request, response) is a step of the server's web
 * transaction, or its root on other servers, ended by the response's commit (doCommit).
 */
public class SpringServerHttpAdapterInterceptorDefinition extends TracingInterceptorDefinition {

    public SpringServerHttpAdapterInterceptorDefinition() {
        // ClassMatcher takes the adapter by exact name, while ClassTypeMatcher also takes response
        // subclasses. Either method matcher applies to any matched class whose method has that
        // exact descriptor.
        super(SpringServerHttpAdapterInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new ClassMatcher("org/springframework/web/server/adapter/HttpWebHandlerAdapter"),
                        new ClassTypeMatcher("org/springframework/http/server/reactive/AbstractServerHttpResponse")),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("handle", "(Lorg/springframework/http/server/reactive/ServerHttpRequest;Lorg/springframework/http/server/reactive/ServerHttpResponse;)Lreactor/core/publisher/Mono;"),
                        new MethodMatcher("doCommit", "(Ljava/util/function/Supplier;)Lreactor/core/publisher/Mono;")));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        // doCommit only closes the request and returns no tracker, so the commit itself is not
        // timed.
        if (methodName.equals("doCommit")) {
            NettyServerTracker.complete(thisObj, -1, thisObj);
            return null;
        }
        // Per the handle descriptor, args[0] and args[1] are the ServerHttpRequest and
        // ServerHttpResponse. The returned tracker times handle itself.
        return NettyServerTracker.startRequest(new BasicPointcutProperties(className, methodName), thisObj, args, args[0], args[1]);
    }
}
