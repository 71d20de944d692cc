package com.calvodex.apminsight.agent.instrumentation.interceptor.play2;

import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;

/**
 * Times the actions of Play 2 controllers: methods of Java controllers that give a Result (or a
 * CompletionStage of one), and methods of Scala controllers that give an Action.
 */
public class ControllerInterceptorDefinition extends TracingInterceptorDefinition {

    public ControllerInterceptorDefinition() {
        super(ControllerInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new ClassTypeMatcher("play/mvc/Controller"), new InterfaceTypeMatcher("play/api/mvc/BaseController"),
                        new InterfaceTypeMatcher("play/api/mvc/Controller")),
                null,
                new MethodMatcher("/.*/", "/.*\\)L(play/mvc/Result|java/util/concurrent/CompletionStage|play/api/mvc/Action);/"));
    }
}
