package com.calvodex.apminsight.agent.instrumentation.matchers;

import java.util.Collection;

/**
 * Matches the classes that implement the named interface, directly or through their super types.
 */
public class InterfaceTypeMatcher extends ClassTypeMatcher {

    public InterfaceTypeMatcher(String interfaceName) {
        super(interfaceName);
    }

    @Override
    public boolean matches(String className, Collection<String> superTypes) {
        return matchesAny(superTypes);
    }
}
