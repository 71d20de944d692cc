/*
 * Combines annotation matchers with OR semantics, checking them in the given order and stopping at
 * the first that accepts the descriptor.
 */
package com.calvodex.apminsight.agent.instrumentation.matchers;

import java.util.Arrays;

/**
 * Matches an annotation descriptor when any of its matchers does.
 */
public class AnyAnnotationMatcher {
    private final AnnotationMatcher[] matchers;

    public AnyAnnotationMatcher(AnnotationMatcher... matchers) {
        this.matchers = matchers;
    }

    public boolean matches(String annotationDesc) {
        // With no matchers the loop never runs and the result is false.
        for (AnnotationMatcher matcher : matchers) {
            if (matcher.matches(annotationDesc)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return Arrays.toString(matchers);
    }
}
