/*
 * ORs several class matchers, passing each the same class name and super type collection and
 * returning true at the first that accepts.
 */
package com.calvodex.apminsight.agent.instrumentation.matchers;

import java.util.Arrays;
import java.util.Collection;

/**
 * Matches a class when any of its matchers does.
 */
public class AnyClassTypeMatcher extends ClassTypeMatcher {
    private final ClassTypeMatcher[] matchers;

    public AnyClassTypeMatcher(ClassTypeMatcher... matchers) {
        // Passing null leaves the inherited name and pattern null; both matches and toString are
        // overridden.
        super(null);
        this.matchers = matchers;
    }

    @Override
    public boolean matches(String className, Collection<String> superTypes) {
        for (ClassTypeMatcher matcher : matchers) {
            // Null entries are skipped, and an empty array matches nothing.
            if (matcher != null && matcher.matches(className, superTypes)) {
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
