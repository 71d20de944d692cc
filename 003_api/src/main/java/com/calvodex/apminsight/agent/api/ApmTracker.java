/*
 * Runtime-visible tracking annotation whose elements all have defaults, so it can be applied bare.
 */
package com.calvodex.apminsight.agent.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Unlike ApmRootTracker, this annotation is allowed on types as well as methods.
 */
@Target({ElementType.TYPE,ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ApmTracker {
    String component() default "APP CODE";
    String name() default "";
}
