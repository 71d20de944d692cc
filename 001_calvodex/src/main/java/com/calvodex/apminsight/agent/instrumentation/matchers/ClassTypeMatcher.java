package com.calvodex.apminsight.agent.instrumentation.matchers;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * Matches a class and its subtypes by JVM internal name ("java/sql/Statement"). The name is
 * trimmed (some definitions start it with a space to keep build-time relocation away); a dotted
 * name is taken as the internal name, and a "/regex/" name (or one holding regex syntax, as
 * instrumentation.conf allows) is matched as a regular expression against the internal or the
 * dotted name ("shop\.Tax").
 */
public class ClassTypeMatcher {
    protected final String name;
    private final Pattern regex;

    public ClassTypeMatcher(String className) {
        String trimmed = className == null ? null : className.trim();
        regex = MethodMatcher.toRegex(trimmed);
        name = regex == null ? toInternalName(trimmed) : trimmed;
    }

    public static String toInternalName(String className) {
        return className == null ? null : className.trim().replace('.', '/');
    }

    /**
     * superTypes holds every super class and interface of the class (internal names), or is null
     * when only the name is known.
     */
    public boolean matches(String className, Collection<String> superTypes) {
        return matchesName(className) || matchesAny(superTypes);
    }

    protected boolean matchesName(String className) {
        return MethodMatcher.matches(name, regex, className) || (regex != null && className != null && regex.matcher(className.replace('/', '.')).matches());
    }

    protected boolean matchesAny(Collection<String> types) {
        if (types == null) {
            return false;
        }
        if (regex == null) {
            return types.contains(name);
        }
        for (String type : types) {
            if (matchesName(type)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '(' + name + ')';
    }
}
