package com.calvodex.apminsight.agent.instrumentation.interceptor.jasper;

import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;

/**
 * Times the Jasper JSP engine (Tomcat, Jetty): the compiling of a page and the serving of a page
 * by its wrapper.
 */
public class JasperInterceptorDefinition extends TracingInterceptorDefinition {

    public JasperInterceptorDefinition() {
        super(JasperInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new ClassMatcher("org/apache/jasper/compiler/Compiler"), new ClassMatcher("org/apache/jasper/servlet/JspServletWrapper")),
                null,
                new ManyMethodMatcher(new MethodMatcher("compile", new String[]{"()V", "(Z)V", "(ZZ)V"}), new MethodMatcher("service", "/.*/")));
    }
}
