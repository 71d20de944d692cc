/*
 * Tracks every InvokeChainProcessor.process call. Inside a transaction the call becomes a
 * DefaultTracker. On a thread with none, it opens an IntegrationServerTracker whose path is built
 * from the service's full namespace name. The check runs on each call and on each thread, so which
 * processor becomes the root depends only on whether the thread already holds a transaction.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.webmethods;

import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.http.IntegrationServerTracker;
import com.calvodex.apminsight.agent.trackers.http.ReactiveHttpRequest;

/**
 * webMethods Integration Server: every service invocation passes the invoke chain's processors
 * (InvokeChainProcessor.process(chain, service, pipeline, status)). The first opens the web
 * transaction, named by the service's invoke URL path ("/invoke/folder.sub/service"); the
 * processors and services run inside it are its steps.
 */
public class WebMethodsInterceptorDefinition extends TracingInterceptorDefinition {

    public WebMethodsInterceptorDefinition() {
        super(WebMethodsInterceptorDefinition.class.getName(),
                new InterfaceTypeMatcher("com/wm/app/b2b/server/invoke/InvokeChainProcessor"),
                null,
                new MethodMatcher("process", "(Ljava/util/Iterator;Lcom/wm/app/b2b/server/BaseService;Lcom/wm/data/IData;Lcom/wm/app/b2b/server/invoke/ServiceStatus;)V"));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        // The same pointcut serves both branches and names the processor class, not the service.
        BasicPointcutProperties pointcut = new BasicPointcutProperties(className, methodName);
        if (SequenceSpace.SEQUENCE_BOOK.get().isActiveTransaction()) {
            return new DefaultTracker(pointcut, thisObj, args);
        }
        // args[1] is the BaseService from the descriptor. Its getNSName() result is asked for
        // getFullName(), which gives a name such as "folder.sub:service".
        Object service = ReactiveHttpRequest.call(ReactiveHttpRequest.call(args[1], "getNSName"), "getFullName");
        // ':' becomes '/', so "folder.sub:service" yields "/invoke/folder.sub/service". Because
        // service is an Object, String.valueOf turns a null result into "null", giving
        // "/invoke/null".
        return new IntegrationServerTracker(pointcut, thisObj, null, "/invoke/" + String.valueOf(service).replace(':', '/'), null);
    }
}
