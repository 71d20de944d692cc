package com.calvodex.apminsight.agent.instrumentation.interceptor;

import com.calvodex.apminsight.agent.instrumentation.matchers.AnyAnnotationMatcher;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;

import java.util.List;

/**
 * Weaves the methods that carry one of the annotations. Annotations are given to it as their
 * descriptor, followed by "=" and the annotation's String value when it has one
 * ("Ljavax/ws/rs/Path;=/orders"). The woven call gets the annotation string chosen by
 * getMatchedAnnotation as the last argument of getTracker.
 */
public class AnnotationInterceptorDefinition extends InterceptorDefinition {
    protected final AnyAnnotationMatcher annotationMatcher;

    public AnnotationInterceptorDefinition(String pointcutName, AnyAnnotationMatcher annotationMatcher) {
        super(pointcutName, null, null, null);
        this.annotationMatcher = annotationMatcher;
    }

    public boolean matchesAnnotation(String annotation) {
        int end = annotation.indexOf('=');
        return annotationMatcher != null && annotationMatcher.matches(end < 0 ? annotation : annotation.substring(0, end));
    }

    /**
     * A method matches when it carries a matching annotation. The string returned is then the
     * class's first matching annotation if it has one (for a class level path), else the method's.
     * Null means the method is not woven. Subclasses may widen this, e.g. to class level
     * annotations alone.
     */
    public String getMatchedAnnotation(List<String> classAnnotations, List<String> methodAnnotations) {
        String methodMatch = firstMatch(methodAnnotations);
        if (methodMatch == null) {
            return null;
        }
        String classMatch = firstMatch(classAnnotations);
        return classMatch != null ? classMatch : methodMatch;
    }

    protected String firstMatch(List<String> annotations) {
        for (int i = 0; annotations != null && i < annotations.size(); i++) {
            if (matchesAnnotation(annotations.get(i))) {
                return annotations.get(i);
            }
        }
        return null;
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args, String annotation) {
        return new DefaultTracker(new BasicPointcutProperties(className, methodName), thisObj, args);
    }

    @Override
    public String toString() {
        return pointcutName + " [" + annotationMatcher + ']';
    }
}
