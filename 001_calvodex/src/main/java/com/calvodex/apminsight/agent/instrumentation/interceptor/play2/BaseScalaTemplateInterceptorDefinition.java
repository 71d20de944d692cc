/*
 * Matches apply and render, with any descriptor, on the BaseScalaTemplate type of either Twirl or
 * the older play.templates package, so every overload is timed. With no getTracker override,
 * TracingInterceptorDefinition supplies the tracker.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.play2;

import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;

/**
 * Times the rendering of Play 2 templates (Twirl, or the older play.templates): apply and render
 * of each generated template.
 */
public class BaseScalaTemplateInterceptorDefinition extends TracingInterceptorDefinition {

    public BaseScalaTemplateInterceptorDefinition() {
        super(BaseScalaTemplateInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new ClassTypeMatcher("play/twirl/api/BaseScalaTemplate"), new ClassTypeMatcher("play/templates/BaseScalaTemplate")),
                null,
                new ManyMethodMatcher(new MethodMatcher("apply", "/.*/"), new MethodMatcher("render", "/.*/")));
    }
}
