/*
 * Lists the Struts entry points that are timed through the base class's tracker, with no override
 * of its own.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.struts;

import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;

/**
 * Times the request processing of Struts inside the web transaction: ActionServlet.process
 * (Struts 1) and Dispatcher.serviceAction (Struts 2 and later).
 */
public class ActionServletInterceptorDefinition extends TracingInterceptorDefinition {

    public ActionServletInterceptorDefinition() {
        super(ActionServletInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new ClassTypeMatcher("org/apache/struts/action/ActionServlet"), new ClassMatcher("org/apache/struts2/dispatcher/Dispatcher")),
                null,
                new ManyMethodMatcher(new MethodMatcher("process", "/.*/"), new MethodMatcher("serviceAction", "/.*/")));
    }
}
