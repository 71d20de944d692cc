package com.calvodex.apminsight.agent.instrumentation.matchers;

import java.util.Collection;

/**
 * Matches the named class only, not its subclasses.
 */
public class ClassMatcher extends ClassTypeMatcher {

    public ClassMatcher(String className) {
        super(className);
    }

    @Override
    public boolean matches(String className, Collection<String> superTypes) {
        return matchesName(className);
    }
}
