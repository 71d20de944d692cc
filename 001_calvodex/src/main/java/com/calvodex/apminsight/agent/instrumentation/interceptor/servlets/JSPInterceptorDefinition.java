/*
 * Times _jspService on HttpJspPage types of either javax or jakarta, the method a JSP page class
 * runs for each request. Exact descriptors for each namespace restrict the match to the request
 * and response signature. With no getTracker override, TracingInterceptorDefinition supplies the
 * tracker.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.servlets;

import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;

/**
 * Times each JSP page (the class its container generates) inside the web transaction.
 */
public class JSPInterceptorDefinition extends TracingInterceptorDefinition {

    public JSPInterceptorDefinition() {
        // The two descriptors differ only in package prefix, so one definition covers both servlet
        // namespaces.
        super(JSPInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new InterfaceTypeMatcher("javax/servlet/jsp/HttpJspPage"), new InterfaceTypeMatcher("jakarta/servlet/jsp/HttpJspPage")),
                null,
                new MethodMatcher("_jspService", new String[]{"(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V",
                        "(Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;)V"}));
    }
}
