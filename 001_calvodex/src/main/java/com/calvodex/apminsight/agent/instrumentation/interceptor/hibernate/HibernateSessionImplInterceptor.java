package com.calvodex.apminsight.agent.instrumentation.interceptor.hibernate;

import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;

/**
 * The entity operations of Hibernate's session (5.x to 7.x), each a method of the transaction with
 * the JDBC calls it makes below it.
 */
public class HibernateSessionImplInterceptor extends TracingInterceptorDefinition {

    public HibernateSessionImplInterceptor() {
        super(HibernateSessionImplInterceptor.class.getName(),
                new ClassMatcher("org/hibernate/internal/SessionImpl"),
                null,
                new MethodMatcher("/save|saveOrUpdate|update|persist|merge|delete|remove|find|get|load|refresh|lock|flush|list|executeUpdate/", "/.*/")
        );
    }
}
