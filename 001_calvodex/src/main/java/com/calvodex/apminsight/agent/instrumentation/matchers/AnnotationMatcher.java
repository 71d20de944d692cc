/*
 * Holds one trimmed descriptor pattern, plus its compiled expression when toRegex finds one, and
 * tests descriptors through MethodMatcher's shared literal-or-regex comparison.
 */
package com.calvodex.apminsight.agent.instrumentation.matchers;

import java.util.regex.Pattern;

/**
 * Matches an annotation by its descriptor, such as "Ljavax/ws/rs/Path;" (literal or "/regex/").
 */
public class AnnotationMatcher {
    private final String desc;
    private final Pattern regex;

    public AnnotationMatcher(String annotationDesc) {
        desc = annotationDesc == null ? null : annotationDesc.trim();
        regex = MethodMatcher.toRegex(desc);
    }

    public boolean matches(String annotationDesc) {
        // A null descriptor never matches; otherwise an exact literal match or a full regex match
        // succeeds.
        return MethodMatcher.matches(desc, regex, annotationDesc);
    }

    @Override
    public String toString() {
        return desc;
    }
}
