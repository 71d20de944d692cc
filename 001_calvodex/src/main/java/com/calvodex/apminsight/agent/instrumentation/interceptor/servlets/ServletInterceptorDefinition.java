package com.calvodex.apminsight.agent.instrumentation.interceptor.servlets;

import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.http.ServletHttpRequest;
import com.calvodex.apminsight.agent.trackers.http.ServletRequestTracker;

/**
 * Traces service(request, response) of every javax or jakarta Servlet. The first servlet or filter
 * call of a request on the thread opens the web transaction; servlets and filters it calls become
 * its method trackers.
 */
public class ServletInterceptorDefinition extends TracingInterceptorDefinition {

    public ServletInterceptorDefinition() {
        this(ServletInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new InterfaceTypeMatcher("javax/servlet/Servlet"), new InterfaceTypeMatcher("jakarta/servlet/Servlet")),
                new MethodMatcher("service", new String[]{"(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V",
                        "(Ljakarta/servlet/ServletRequest;Ljakarta/servlet/ServletResponse;)V"}));
    }

    /**
     * For FilterInterceptorDefinition, which keeps getTracker.
     */
    protected ServletInterceptorDefinition(String name, ClassTypeMatcher classMatcher, MethodMatcher includeMethodMatcher) {
        super(name, classMatcher, null, includeMethodMatcher);
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        BasicPointcutProperties pointcut = new BasicPointcutProperties(className, methodName);
        if (SequenceSpace.SEQUENCE_BOOK.get().isActiveTransaction()) {
            return new DefaultTracker(pointcut, thisObj, args);
        }
        // Only an HTTP request opens a web transaction.
        if (ServletHttpRequest.isHttpRequest(args[0])) {
            return new ServletRequestTracker(pointcut, thisObj, args);
        }
        return null;
    }
}
