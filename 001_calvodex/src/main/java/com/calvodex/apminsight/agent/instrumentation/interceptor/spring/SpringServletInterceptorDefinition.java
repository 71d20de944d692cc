/*
 * Declares which Spring MVC methods get the plain tracing of TracingInterceptorDefinition. It
 * overrides nothing, so every matched call gets the tracker the base class builds. Classes match
 * as DispatcherServlet or a subclass, or as any HandlerAdapter or View implementation.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.spring;

import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;

/**
 * Times the parts of a Spring MVC request inside the web transaction its servlet opened: the
 * dispatch, the handler adapter's call of the handler, exception handling and view rendering.
 */
public class SpringServletInterceptorDefinition extends TracingInterceptorDefinition {

    public SpringServletInterceptorDefinition() {
        super(SpringServletInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new ClassTypeMatcher("org/springframework/web/servlet/DispatcherServlet"),
                        new InterfaceTypeMatcher("org/springframework/web/servlet/HandlerAdapter"),
                        new InterfaceTypeMatcher("org/springframework/web/servlet/View")),
                null,
                new ManyMethodMatcher(new MethodMatcher("doDispatch", "/.*/"), new MethodMatcher("processHandlerException", "/.*/"),
                        new MethodMatcher("handle", "/.*Ljava/lang/Object;\\)Lorg/springframework/web/servlet/ModelAndView;/"),
                        new MethodMatcher("render", "/.*/")));
    }
}
