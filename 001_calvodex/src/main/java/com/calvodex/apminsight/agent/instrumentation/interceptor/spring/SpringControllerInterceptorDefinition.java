package com.calvodex.apminsight.agent.instrumentation.interceptor.spring;

import com.calvodex.apminsight.agent.instrumentation.interceptor.AnnotationInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnnotationMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyAnnotationMatcher;

/**
 * Times the handler methods of Spring MVC controllers (those mapped by RequestMapping or one of its
 * GET/POST/PUT/DELETE/PATCH shortcuts) inside the web transaction of their request.
 */
public class SpringControllerInterceptorDefinition extends AnnotationInterceptorDefinition {

    public SpringControllerInterceptorDefinition() {
        super(SpringControllerInterceptorDefinition.class.getName(), new AnyAnnotationMatcher(
                new AnnotationMatcher("/Lorg/springframework/web/bind/annotation/(Request|Get|Post|Put|Delete|Patch)Mapping;/")));
    }
}
