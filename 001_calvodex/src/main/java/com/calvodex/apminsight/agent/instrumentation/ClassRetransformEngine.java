package com.calvodex.apminsight.agent.instrumentation;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.InterceptorDefinitionIndex;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Retransforms classes that were loaded before a definition for them existed, so the transformer
 * weaves them again with the definitions in force. Classes are named first
 * (retransformIfEscapedFromInstrumentation, also while the factory is being built) and
 * retransformed together by retransformEscaped. Its first run covers every loaded class that a
 * definition matches, i.e. those loaded before the transformer was added.
 */
public class ClassRetransformEngine {
    private final Instrumentation instrumentation;
    private final Set<String> escapedClassNames = ConcurrentHashMap.newKeySet();
    private boolean loadedClassesChecked = false;

    public ClassRetransformEngine(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    /**
     * className is an internal or dotted name, or a class pattern as instrumentation.conf writes it.
     */
    public void retransformIfEscapedFromInstrumentation(String className) {
        escapedClassNames.add(className);
    }

    public synchronized void retransformEscaped() {
        boolean checkAll = !loadedClassesChecked;
        loadedClassesChecked = true;
        if (!checkAll && escapedClassNames.isEmpty()) {
            return;
        }
        List<ClassTypeMatcher> names = new ArrayList<ClassTypeMatcher>();
        for (String name : escapedClassNames) {
            escapedClassNames.remove(name);
            names.add(new ClassMatcher(name));
        }
        ClassTypeMatcher escaped = new AnyClassTypeMatcher(names.toArray(new ClassTypeMatcher[0]));
        for (Class<?> clazz : instrumentation.getAllLoadedClasses()) {
            String name = clazz.getName().replace('.', '/');
            if (clazz.isArray() || ClassTransformer.isExcluded(name) || !instrumentation.isModifiableClass(clazz)) {
                continue;
            }
            if (escaped.matches(name, null) || (checkAll && !InterceptorDefinitionIndex.getInstance().lookup(name, superTypes(clazz), null).isEmpty())) {
                try {
                    instrumentation.retransformClasses(clazz);
                    JavaAgent.logger.info("Retransformed class {}", name);
                } catch (Throwable th) {
                    JavaAgent.logger.warn("Unable to retransform class {}. Exception: {}", name, th.toString());
                }
            }
        }
    }

    private static Set<String> superTypes(Class<?> clazz) {
        Set<String> types = new HashSet<String>();
        List<Class<?>> pending = new ArrayList<Class<?>>();
        pending.add(clazz);
        while (!pending.isEmpty()) {
            Class<?> type = pending.remove(pending.size() - 1);
            if (type.getSuperclass() != null) {
                pending.add(type.getSuperclass());
            }
            for (Class<?> iface : type.getInterfaces()) {
                pending.add(iface);
            }
            if (type != clazz) {
                types.add(type.getName().replace('.', '/'));
            }
        }
        return types;
    }
}
