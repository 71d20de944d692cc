package com.calvodex.apminsight.agent.instrumentation.interceptor.play2;

import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;

/**
 * Times the making of Play 2 results with their content: the Java Results helpers (ok, status,
 * notFound, ...) and the Scala Status(...)(content) of Results.
 */
public class ResultsInterceptorDefinition extends TracingInterceptorDefinition {

    public ResultsInterceptorDefinition() {
        super(ResultsInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new ClassMatcher("play/mvc/Results"), new ClassMatcher("play/api/mvc/Results$Status")),
                null,
                new ManyMethodMatcher(new MethodMatcher("/.*/", "/\\(.+\\)Lplay/mvc/Result;/"), new MethodMatcher("apply", "/.*\\)Lplay/api/mvc/Result;/")));
    }
}
