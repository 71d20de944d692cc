package com.calvodex.apminsight.agent.instrumentation.interceptor.servlets;

import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;

/**
 * Traces doFilter of every javax or jakarta Filter, as ServletInterceptorDefinition traces
 * servlets: a filter in front of the servlets opens the web transaction.
 */
public class FilterInterceptorDefinition extends ServletInterceptorDefinition {

    public FilterInterceptorDefinition() {
        super(FilterInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new InterfaceTypeMatcher("javax/servlet/Filter"), new InterfaceTypeMatcher("jakarta/servlet/Filter")),
                new MethodMatcher("doFilter", new String[]{"(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V",
                        "(Ljakarta/servlet/ServletRequest;Ljakarta/servlet/ServletResponse;Ljakarta/servlet/FilterChain;)V"}));
    }
}
