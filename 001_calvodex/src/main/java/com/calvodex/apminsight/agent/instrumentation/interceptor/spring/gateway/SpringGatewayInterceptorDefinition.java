/*
 * Lists the Spring Cloud Gateway methods that are traced through the base class without a custom
 * tracker. They are handle(exchange) on FilteringWebHandler, and filter(exchange, chain) on every
 * GlobalFilter or GatewayFilter implementation. Both descriptors are exact, so an overload with
 * other parameters or another return type is not matched.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.spring.gateway;

import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;

/**
 * Spring Cloud Gateway: the gateway's handling of a routed request (FilteringWebHandler) and each
 * of its global and route filters are steps of the web transaction the server opened for it.
 */
public class SpringGatewayInterceptorDefinition extends TracingInterceptorDefinition {

    public SpringGatewayInterceptorDefinition() {
        // ClassMatcher names FilteringWebHandler exactly, so its subclasses are not taken. The two
        // InterfaceTypeMatchers accept any implementing class, so filters defined by the
        // application are covered as well as the gateway's own. Either method matcher is tried
        // against every matched class.
        super(SpringGatewayInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new ClassMatcher("org/springframework/cloud/gateway/handler/FilteringWebHandler"),
                        new InterfaceTypeMatcher("org/springframework/cloud/gateway/filter/GlobalFilter"),
                        new InterfaceTypeMatcher("org/springframework/cloud/gateway/filter/GatewayFilter")),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("handle", "(Lorg/springframework/web/server/ServerWebExchange;)Lreactor/core/publisher/Mono;"),
                        new MethodMatcher("filter", "(Lorg/springframework/web/server/ServerWebExchange;Lorg/springframework/cloud/gateway/filter/GatewayFilterChain;)Lreactor/core/publisher/Mono;")));
    }
}
