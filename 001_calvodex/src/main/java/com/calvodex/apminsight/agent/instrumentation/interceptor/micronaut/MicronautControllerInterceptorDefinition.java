/*
 * Selects Micronaut controller methods for tracing by annotation: the constructor gives the
 * superclass one matcher that groups nine JVM annotation descriptors, the class-level Controller
 * and eight HTTP method annotations. AnnotationInterceptorDefinition decides how a match becomes a
 * tracker.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.micronaut;

import com.calvodex.apminsight.agent.instrumentation.interceptor.AnnotationInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnnotationMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyAnnotationMatcher;

/**
 * Micronaut controller methods (the HTTP method annotations of io.micronaut.http.annotation, in a
 * Controller class) are steps of the request's web transaction.
 */
public class MicronautControllerInterceptorDefinition extends AnnotationInterceptorDefinition {

    public MicronautControllerInterceptorDefinition() {
        // Descriptors use the bytecode form "L" + slash-separated name + ";", so they are compared
        // with annotation descriptors in class files, not with source-level names.
        super(MicronautControllerInterceptorDefinition.class.getName(), new AnyAnnotationMatcher(
                new AnnotationMatcher("Lio/micronaut/http/annotation/Controller;"), new AnnotationMatcher("Lio/micronaut/http/annotation/Get;"),
                new AnnotationMatcher("Lio/micronaut/http/annotation/Post;"), new AnnotationMatcher("Lio/micronaut/http/annotation/Put;"),
                new AnnotationMatcher("Lio/micronaut/http/annotation/Delete;"), new AnnotationMatcher("Lio/micronaut/http/annotation/Patch;"),
                new AnnotationMatcher("Lio/micronaut/http/annotation/Head;"), new AnnotationMatcher("Lio/micronaut/http/annotation/Options;"),
                new AnnotationMatcher("Lio/micronaut/http/annotation/Trace;")));
    }
}
