/*
 * Names the Struts action methods to trace and relies on TracingInterceptorDefinition for the
 * tracker. The first method matcher catches the Struts 1 execute(ActionMapping, ...) on Action
 * subclasses. The second, a no-argument execute returning String, covers the two Action
 * interfaces.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.struts;

import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;

/**
 * Times the execute method of Struts actions: Action subclasses of Struts 1 and the Action
 * implementations of Struts 2 (xwork2) and later.
 */
public class ActionInterceptorDefinition extends TracingInterceptorDefinition {

    public ActionInterceptorDefinition() {
        // Both method matchers apply to every matched class. A Struts 1 subclass that also
        // declares a no-argument String execute() is traced on both.
        super(ActionInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new ClassTypeMatcher("org/apache/struts/action/Action"), new InterfaceTypeMatcher("com/opensymphony/xwork2/Action"),
                        new InterfaceTypeMatcher("org/apache/struts2/action/Action")),
                null,
                new ManyMethodMatcher(new MethodMatcher("execute", "/\\(Lorg/apache/struts/action/ActionMapping;.*/"), new MethodMatcher("execute", "()Ljava/lang/String;")));
    }
}
