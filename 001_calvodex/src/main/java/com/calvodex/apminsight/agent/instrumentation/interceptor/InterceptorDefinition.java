package com.calvodex.apminsight.agent.instrumentation.interceptor;

import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;

import java.util.Collection;

/**
 * What to weave and what to track. The class matcher picks the classes, the include matcher (minus
 * the exclude matcher) their methods; constructors, static initialisers, abstract, native and
 * bridge methods, interfaces, the agent's own classes and those under java/lang/ are never woven. Woven code passes the pointcut name to the handler, which finds
 * the definition under that name in InterceptorDefinitionFactory and asks getTracker for the
 * tracker of each call. The pointcut name must be the key the factory holds the definition under:
 * built-in definitions use their class name (the default of the no-argument constructor).
 */
public abstract class InterceptorDefinition {
    protected String pointcutName;
    protected ClassTypeMatcher classMatcher;
    protected MethodMatcher excludeMethodMatcher;
    public MethodMatcher includeMethodMatcher;

    protected InterceptorDefinition() {
        pointcutName = getClass().getName();
        InterceptorDefinitionIndex.getInstance().register(this);
    }

    protected InterceptorDefinition(String pointcutName, ClassTypeMatcher classMatcher, MethodMatcher excludeMethodMatcher, MethodMatcher includeMethodMatcher) {
        this();
        this.pointcutName = pointcutName;
        this.classMatcher = classMatcher;
        this.excludeMethodMatcher = excludeMethodMatcher;
        this.includeMethodMatcher = includeMethodMatcher;
    }

    public String getPointcutName() {
        return pointcutName;
    }

    /**
     * className and superTypes are JVM internal names; superTypes is null when unknown.
     */
    public boolean matchesClass(String className, Collection<String> superTypes) {
        return classMatcher != null && classMatcher.matches(className, superTypes);
    }

    public boolean matchesMethod(String methodName, String methodDesc) {
        return includeMethodMatcher != null && includeMethodMatcher.matches(methodName, methodDesc)
                && (excludeMethodMatcher == null || !excludeMethodMatcher.matches(methodName, methodDesc));
    }

    /**
     * Called on entry of every woven method with the class's internal name, the method name, the
     * instance (null for static methods) and the arguments. The tracker returned is handed to
     * SequenceSpace and closed when the method returns or throws; null means the call runs
     * untracked.
     */
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        return null;
    }

    /**
     * annotation: the matched annotation's descriptor, which woven code passes for annotation
     * definitions alone (null otherwise).
     */
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args, String annotation) {
        return getTracker(className, methodName, thisObj, args);
    }

    @Override
    public String toString() {
        return pointcutName + " [" + classMatcher + " " + includeMethodMatcher + (excludeMethodMatcher == null ? "" : " except " + excludeMethodMatcher) + ']';
    }
}
