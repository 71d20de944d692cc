/*
 * Pins down how the instrumentation matchers compare class internal names and method name and
 * descriptor pairs. ClassMatcher accepts one exact name, while ClassTypeMatcher also accepts a
 * class whose super set holds the name. InterfaceTypeMatcher needs the interface in that set, not
 * as the name itself, and AnyClassTypeMatcher and ManyMethodMatcher accept when any member does.
 * Names are trimmed and dots become slashes, and text inside slashes or written as a regex acts as
 * a pattern.
 */
package com.calvodex.apminsight.agent.instrumentation.matchers;

import com.calvodex.apminsight.agent.instrumentation.interceptor.MethodInterceptorDefinition;
import org.junit.jupiter.api.Test;

import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MatchersTest {

    @Test
    void classNamesAreTrimmedInternalNamesMatchedByKind() {
        Set<String> loggerSupers = Set.of("org/apache/log4j/Category", "java/lang/Object");
        assertTrue(new ClassMatcher(" org/apache/log4j/Category").matches("org/apache/log4j/Category", null));
        // An exact ClassMatcher ignores supertypes, so Logger fails even though Category is in its
        // set.
        assertFalse(new ClassMatcher(" org/apache/log4j/Category").matches("org/apache/log4j/Logger", loggerSupers));
        assertTrue(new ClassTypeMatcher(" org/apache/log4j/Category").matches("org/apache/log4j/Logger", loggerSupers));
        assertTrue(new InterfaceTypeMatcher("java/sql/Statement").matches("org/h2/jdbc/JdbcStatement", Set.of("java/sql/Statement")));
        // The interface does not match itself: its own name with no supertypes fails.
        assertFalse(new InterfaceTypeMatcher("java/sql/Statement").matches("java/sql/Statement", null));
        assertTrue(new ClassMatcher("com.example.Shop").matches("com/example/Shop", null));
        assertTrue(new ClassMatcher("java/net/http/HttpRequest$Builder").matches("java/net/http/HttpRequest$Builder", null));
        // a/C passes through the InterfaceTypeMatcher because a/I is in its set.
        assertTrue(new AnyClassTypeMatcher(new ClassMatcher("a/B"), new InterfaceTypeMatcher("a/I")).matches("a/C", Set.of("a/I")));
    }

    @Test
    void patternsAreRegexWhenDelimitedOrWrittenAsRegex() {
        assertTrue(new ClassMatcher("/com/example/.*/").matches("com/example/Shop", null));
        // com.example.* matches com/example/Shop, so dots are handled before the pattern is
        // applied.
        assertTrue(new ClassMatcher("com.example.*").matches("com/example/Shop", null));
        assertTrue(new ClassMatcher("com\\.example\\.Shop").matches("com/example/Shop", null));
        assertTrue(MethodInterceptorDefinition.ALL_METHOD_MATCHER.matches("anything", "(I)V"));
        MethodMatcher log4j2 = new MethodMatcher("logIfEnabled",
                "\\(Ljava/lang/String;Lorg/apache/logging/log4j/Level;Lorg/apache/logging/log4j/Marker;L.+?;Ljava/lang/Throwable;\\)V");
        assertTrue(log4j2.matches("logIfEnabled", "(Ljava/lang/String;Lorg/apache/logging/log4j/Level;Lorg/apache/logging/log4j/Marker;Ljava/lang/Object;Ljava/lang/Throwable;)V"));
        // With a descriptor array only the listed descriptors match, so (String, int) fails while
        // (String, int[]) passes.
        MethodMatcher execute = new MethodMatcher("execute", new String[]{"(Ljava/lang/String;[I)Z", "(Ljava/lang/String;)Z"});
        assertTrue(execute.matches("execute", "(Ljava/lang/String;[I)Z"));
        assertFalse(execute.matches("execute", "(Ljava/lang/String;I)Z"));
        assertTrue(new ManyMethodMatcher(execute, new MethodMatcher("close", "/.*/")).matches("close", "()V"));
    }
}
