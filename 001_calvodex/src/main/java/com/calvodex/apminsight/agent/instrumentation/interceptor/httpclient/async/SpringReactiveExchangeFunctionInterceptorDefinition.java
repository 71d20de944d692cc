/*
 * Opens a tracker for each WebClient exchange at the ExchangeFunction, while adding the headers
 * and completing the call are left to the companion definition; this class does neither.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.async;

import com.calvodex.apminsight.agent.instrumentation.interceptor.HttpClientPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.httpclient.async.SpringReactiveExchangeFunctionTracker;

/**
 * Traces Spring WebClient exchanges: ExchangeFunction.exchange(ClientRequest) opens a
 * SpringReactiveExchangeFunctionTracker, which SpringReactiveWebClientInterceptorDefinition
 * completes (that definition also adds the headers).
 */
public class SpringReactiveExchangeFunctionInterceptorDefinition extends TracingInterceptorDefinition {

    public SpringReactiveExchangeFunctionInterceptorDefinition() {
        // InterfaceTypeMatcher matches every ExchangeFunction implementation; the descriptor pins
        // exchange(ClientRequest) returning Mono.
        super(SpringReactiveExchangeFunctionInterceptorDefinition.class.getName(), new InterfaceTypeMatcher("org/springframework/web/reactive/function/client/ExchangeFunction"), null,
                new MethodMatcher("exchange", "(Lorg/springframework/web/reactive/function/client/ClientRequest;)Lreactor/core/publisher/Mono;"));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        // Only the pointcut, the function and its arguments are passed; the ClientRequest reaches
        // the tracker only as args[0].
        return new SpringReactiveExchangeFunctionTracker(new HttpClientPointcutProperties(className, methodName), thisObj, args);
    }
}
