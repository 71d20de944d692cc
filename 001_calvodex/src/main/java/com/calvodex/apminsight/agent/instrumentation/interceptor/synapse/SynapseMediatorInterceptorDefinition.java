package com.calvodex.apminsight.agent.instrumentation.interceptor.synapse;

import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;

/**
 * Each Synapse mediator (sequences, proxies, APIs and the mediators in them) mediating a message is
 * a step of the web transaction its request opened.
 */
public class SynapseMediatorInterceptorDefinition extends TracingInterceptorDefinition {

    public SynapseMediatorInterceptorDefinition() {
        super(SynapseMediatorInterceptorDefinition.class.getName(),
                new InterfaceTypeMatcher("org/apache/synapse/Mediator"),
                null,
                new MethodMatcher("mediate", "(Lorg/apache/synapse/MessageContext;)Z"));
    }
}
