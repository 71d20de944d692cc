/*
 * Method-only annotation, readable at runtime through reflection, that carries tracking metadata.
 */
package com.calvodex.apminsight.agent.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ApmRootTracker {
    /**
     * Has no default, so each use must supply it explicitly.
     */
    String txnName();
    String component() default "APP CODE";
    String name() default "";
}
