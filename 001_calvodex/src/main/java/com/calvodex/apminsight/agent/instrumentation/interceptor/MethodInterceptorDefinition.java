package com.calvodex.apminsight.agent.instrumentation.interceptor;

import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;

/**
 * Holds the matcher that stands for every method of a class (any name, any descriptor).
 */
public class MethodInterceptorDefinition {
    public static final MethodMatcher ALL_METHOD_MATCHER = new MethodMatcher("/.*/", "/.*/");
}
