package com.calvodex.apminsight.agent.instrumentation.matchers;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Matches a method by name and descriptor. A pattern is compared literally, and is also used as a
 * regular expression when written "/regex/" or when it holds regex syntax (so the "any" pattern
 * ".*" between slashes matches everything, and the escaped descriptors of the logging definitions
 * work). A null descriptor list accepts every descriptor.
 */
public class MethodMatcher {
    private static final String REGEX_CHARS = "*+?[](){}|\\^";

    private final String name;
    private final Pattern nameRegex;
    private final String[] descs;
    private final Pattern[] descRegexes;

    public MethodMatcher(String name, String desc) {
        this(name, desc == null ? null : new String[]{desc});
    }

    public MethodMatcher(String name, String[] descs) {
        this.name = name == null ? null : name.trim();
        this.nameRegex = toRegex(this.name);
        this.descs = descs;
        this.descRegexes = descs == null ? null : new Pattern[descs.length];
        for (int i = 0; descs != null && i < descs.length; i++) {
            descRegexes[i] = toRegex(descs[i]);
        }
    }

    public boolean matches(String methodName, String methodDesc) {
        if (!matches(name, nameRegex, methodName)) {
            return false;
        }
        if (descs == null) {
            return true;
        }
        for (int i = 0; i < descs.length; i++) {
            if (matches(descs[i], descRegexes[i], methodDesc)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The expression a pattern stands for, or null for a plain name. A pattern that does not
     * compile is only compared literally (descriptors such as "([I)V" are not expressions).
     */
    static Pattern toRegex(String pattern) {
        if (pattern == null) {
            return null;
        }
        boolean delimited = pattern.length() > 1 && pattern.startsWith("/") && pattern.endsWith("/");
        String expr = delimited ? pattern.substring(1, pattern.length() - 1) : pattern;
        boolean regexSyntax = delimited;
        for (int i = 0; !regexSyntax && i < expr.length(); i++) {
            regexSyntax = REGEX_CHARS.indexOf(expr.charAt(i)) >= 0;
        }
        try {
            return regexSyntax ? Pattern.compile(expr) : null;
        } catch (PatternSyntaxException e) {
            return null;
        }
    }

    static boolean matches(String literal, Pattern regex, String value) {
        return value != null && (value.equals(literal) || (regex != null && regex.matcher(value).matches()));
    }

    @Override
    public String toString() {
        return name + (descs == null ? "" : java.util.Arrays.toString(descs));
    }
}
