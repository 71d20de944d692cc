/*
 * Times blocking waits on Reactor publishers: block, blockOptional, blockFirst and blockLast on
 * the Mono or Flux type, each in its no-argument and Duration-timeout form. The descriptors are
 * exact strings, not regexes, so only these two overloads of each method match. With no getTracker
 * override, TracingInterceptorDefinition supplies the tracker.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.reactor;

import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;

/**
 * A transaction blocking on a Reactor Mono or Flux (block, blockOptional, blockFirst, blockLast)
 * gets a step for the wait; work the publisher runs on the blocked thread is tracked under it.
 */
public class BlockingReactorPublisherInterceptorDefinition extends TracingInterceptorDefinition {

    public BlockingReactorPublisherInterceptorDefinition() {
        super(BlockingReactorPublisherInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new ClassTypeMatcher("reactor/core/publisher/Mono"),
                        new ClassTypeMatcher("reactor/core/publisher/Flux")),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("block", new String[]{"()Ljava/lang/Object;", "(Ljava/time/Duration;)Ljava/lang/Object;"}),
                        new MethodMatcher("blockOptional", new String[]{"()Ljava/util/Optional;", "(Ljava/time/Duration;)Ljava/util/Optional;"}),
                        new MethodMatcher("blockFirst", new String[]{"()Ljava/lang/Object;", "(Ljava/time/Duration;)Ljava/lang/Object;"}),
                        new MethodMatcher("blockLast", new String[]{"()Ljava/lang/Object;", "(Ljava/time/Duration;)Ljava/lang/Object;"})));
    }
}
