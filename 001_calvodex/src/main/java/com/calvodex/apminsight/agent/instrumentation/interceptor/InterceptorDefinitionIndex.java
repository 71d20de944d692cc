package com.calvodex.apminsight.agent.instrumentation.interceptor;

import com.calvodex.apminsight.agent.instrumentation.InterceptorDefinitionFactory;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds the definitions that apply to a class. Every definition registers itself here when built;
 * lookup returns those the factory currently holds under their pointcut name (a definition replaced
 * or removed in the factory no longer applies), in the order they were built.
 */
public class InterceptorDefinitionIndex {
    private static final InterceptorDefinitionIndex INSTANCE = new InterceptorDefinitionIndex();

    private final List<InterceptorDefinition> definitions = new CopyOnWriteArrayList<InterceptorDefinition>();

    public static InterceptorDefinitionIndex getInstance() {
        return INSTANCE;
    }

    void register(InterceptorDefinition definition) {
        definitions.add(definition);
    }

    /**
     * className may be dotted; superTypes are the class's super classes and interfaces and
     * annotations the descriptors of the annotations on the class and its methods, both null when
     * unknown (then only definitions matching the name itself are found).
     */
    public List<InterceptorDefinition> lookup(String className, Collection<String> superTypes, Collection<String> annotations) {
        String internalName = ClassTypeMatcher.toInternalName(className);
        List<InterceptorDefinition> found = new ArrayList<InterceptorDefinition>();
        for (InterceptorDefinition definition : definitions) {
            boolean matches = definition instanceof AnnotationInterceptorDefinition
                    ? annotations != null && anyAnnotationMatches((AnnotationInterceptorDefinition) definition, annotations)
                    : definition.matchesClass(internalName, superTypes);
            if (matches && InterceptorDefinitionFactory.getInstance().getInterceptorDefinition(definition.getPointcutName()) == definition) {
                found.add(definition);
            }
        }
        return found;
    }

    private static boolean anyAnnotationMatches(AnnotationInterceptorDefinition definition, Collection<String> annotations) {
        for (String annotation : annotations) {
            if (definition.matchesAnnotation(annotation)) {
                return true;
            }
        }
        return false;
    }
}
