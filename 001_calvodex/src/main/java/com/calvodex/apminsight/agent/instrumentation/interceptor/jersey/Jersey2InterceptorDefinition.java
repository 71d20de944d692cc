package com.calvodex.apminsight.agent.instrumentation.interceptor.jersey;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.http.JaxRSRequestTracker;

import java.net.URI;

/**
 * Traces Jersey 2 and 3 handling a request (ApplicationHandler.handle), the entry of every Jersey
 * container. Inside a servlet's web transaction it is a method tracker; on the containers that
 * run without servlets (JDK HTTP server, Grizzly, Netty, ...) it opens the web transaction, named
 * by the request's method and path.
 */
public class Jersey2InterceptorDefinition extends TracingInterceptorDefinition {

    public Jersey2InterceptorDefinition() {
        super(Jersey2InterceptorDefinition.class.getName(), new ClassMatcher("org/glassfish/jersey/server/ApplicationHandler"), null,
                new MethodMatcher("handle", "(Lorg/glassfish/jersey/server/ContainerRequest;)V"));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        BasicPointcutProperties pointcut = new BasicPointcutProperties(className, methodName);
        if (SequenceSpace.SEQUENCE_BOOK.get().isActiveTransaction()) {
            return new DefaultTracker(pointcut, thisObj, args);
        }
        try {
            Object request = args[0];
            String method = (String) request.getClass().getMethod("getMethod").invoke(request);
            URI uri = (URI) request.getClass().getMethod("getRequestUri").invoke(request);
            return new JaxRSRequestTracker(pointcut, method, uri.getPath());
        } catch (Exception e) {
            JavaAgent.logger.warn("[Jersey] Unable to read the request. Exception: {}", e.toString());
            return null;
        }
    }
}
