/*
 * Traces Restlet resource methods that carry an HTTP method annotation. getTracker builds one
 * pointcut from the class and method name. With a transaction already on the thread, the call
 * becomes a DefaultTracker step; otherwise reflection reads the resource's method and reference
 * path and opens a JaxRSRequestTracker. A reflection failure is logged and the call is not
 * tracked.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.restlet;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.AnnotationInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnnotationMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyAnnotationMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.http.JaxRSRequestTracker;

/**
 * Traces the annotated methods (Get, Post, ...) of Restlet server resources. Inside a servlet's
 * web transaction each is a method tracker; on Restlet's own server the first one opens the web
 * transaction, named by the request's method and path.
 */
public class RestletResourceInterceptorDefinition extends AnnotationInterceptorDefinition {

    public RestletResourceInterceptorDefinition() {
        // One regex covers seven annotations in org/restlet/resource.
        super(RestletResourceInterceptorDefinition.class.getName(),
                new AnyAnnotationMatcher(new AnnotationMatcher("/Lorg/restlet/resource/(Get|Post|Put|Delete|Patch|Options|Head);/")));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args, String annotation) {
        // The annotation argument is not used; all seven annotations are traced the same way.
        BasicPointcutProperties pointcut = new BasicPointcutProperties(className, methodName);
        if (SequenceSpace.SEQUENCE_BOOK.get().isActiveTransaction()) {
            return new DefaultTracker(pointcut, thisObj, args);
        }
        try {
            // ServerResource.getMethod() and getReference().getPath()
            Object method = thisObj.getClass().getMethod("getMethod").invoke(thisObj);
            Object reference = thisObj.getClass().getMethod("getReference").invoke(thisObj);
            // A null reference throws on getClass(), and the catch below handles it like any other
            // reflection failure.
            String path = (String) reference.getClass().getMethod("getPath").invoke(reference);
            // String.valueOf gives "null" for a missing method instead of throwing; for example,
            // GET on /orders/7 gives "GET" and "/orders/7".
            return new JaxRSRequestTracker(pointcut, String.valueOf(method), path);
        } catch (Exception e) {
            JavaAgent.logger.warn("[Restlet] Unable to read the request. Exception: {}", e.toString());
            // Returning null leaves the method untracked.
            return null;
        }
    }
}
