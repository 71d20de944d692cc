/*
 * ORs several method matchers over the same name and descriptor, returning true at the first that
 * accepts.
 */
package com.calvodex.apminsight.agent.instrumentation.matchers;

import java.util.Arrays;

/**
 * Accepts a method when any of its matchers does.
 */
public class ManyMethodMatcher extends MethodMatcher {
    private final MethodMatcher[] matchers;

    public ManyMethodMatcher(MethodMatcher... matchers) {
        // The casts select the String[] constructor; the inherited patterns stay null and go
        // unused because matches is overridden.
        super((String) null, (String[]) null);
        this.matchers = matchers;
    }

    @Override
    public boolean matches(String methodName, String methodDesc) {
        for (MethodMatcher matcher : matchers) {
            if (matcher != null && matcher.matches(methodName, methodDesc)) {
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
