/*
 * The definition is pure configuration. The type matcher picks SessionBean implementations, the
 * third argument names the methods to skip, and ALL_METHOD_MATCHER takes every other method.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.ejb;

import com.calvodex.apminsight.agent.instrumentation.interceptor.MethodInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;

/**
 * Times the business methods of EJB 2 session beans (javax or jakarta SessionBean); the container
 * callbacks (ejbCreate, ejbRemove, ..., setSessionContext) are left out.
 */
public class EjbInterceptorDefinition extends TracingInterceptorDefinition {

    public EjbInterceptorDefinition() {
        super(EjbInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new InterfaceTypeMatcher("javax/ejb/SessionBean"), new InterfaceTypeMatcher("jakarta/ejb/SessionBean")),
                new MethodMatcher("/ejb[A-Z].*|setSessionContext|lambda\\$.*/", "/.*/"),
                MethodInterceptorDefinition.ALL_METHOD_MATCHER);
    }
}
