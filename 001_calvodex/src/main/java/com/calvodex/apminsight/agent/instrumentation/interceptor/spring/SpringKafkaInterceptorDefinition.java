/*
 * Instruments methods carrying either Spring Kafka listener annotation. Every matched call gets a
 * CustomAPITracker tagged with the KAFKA component. No transaction check is made and the
 * annotation argument is ignored. A listener called from code already inside a transaction
 * therefore gets the same tracker type.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.spring;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.AnnotationInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnnotationMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyAnnotationMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.api.CustomAPITracker;

/**
 * Each call of a Spring Kafka listener (@KafkaListener method, or @KafkaHandler method of a
 * listener class) is a background transaction of its own, reported as KAFKA.
 */
public class SpringKafkaInterceptorDefinition extends AnnotationInterceptorDefinition {

    public SpringKafkaInterceptorDefinition() {
        super(SpringKafkaInterceptorDefinition.class.getName(), new AnyAnnotationMatcher(
                new AnnotationMatcher("Lorg/springframework/kafka/annotation/KafkaListener;"),
                new AnnotationMatcher("Lorg/springframework/kafka/annotation/KafkaHandler;")));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args, String annotation) {
        // The pointcut keeps the intercepted class and method names. Only Component.KAFKA sets it
        // apart from the plain BasicPointcutProperties that other CustomAPITracker roots use.
        return new CustomAPITracker(new BasicPointcutProperties(className, methodName, Component.KAFKA), thisObj, args);
    }
}
