/*
 * Defines the interceptor for memory-leak detection: the add(Object) and put(Object, Object)
 * methods of the configured collection classes are woven, and on each call the receiver's size is
 * checked. When the size is at least MIN_ELEMENTS and a multiple of CHECK_EVERY, and the call is
 * not on an agent thread, the collection is handed to ObjectMonitor. No tracker is ever returned,
 * so these calls are never tracked themselves.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor;

import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.memoryleaks.config.AutomaticLeakDetection;
import com.calvodex.apminsight.agent.memoryleaks.monitor.ObjectDetails;
import com.calvodex.apminsight.agent.memoryleaks.monitor.ObjectMonitor;
import com.calvodex.apminsight.agent.thread.WorkerThreadFactory;
import com.calvodex.apminsight.agent.trackers.Tracker;

import java.util.Collection;
import java.util.Map;

/**
 * Present only while memory-leak detection is active: weaves add(Object) and put(Object, Object) of
 * AutomaticLeakDetection.COLLECTION_CLASSES. A collection of the application that has reached
 * MIN_ELEMENTS elements is handed to ObjectMonitor, checked once per CHECK_EVERY elements added.
 * It never returns a tracker.
 */
public class CollectionMapInterceptorDefinition extends InterceptorDefinition {

    /**
     * Used as the pointcut name, following the convention of keying built-in definitions by their
     * class name.
     */
    public static final String name = CollectionMapInterceptorDefinition.class.getName();

    private static final int MIN_ELEMENTS = 1000, CHECK_EVERY = 100;

    public CollectionMapInterceptorDefinition() {
        // No exclude matcher; the two descriptors limit weaving to add returning boolean and put
        // returning Object.
        super(name, collectionClasses(), null, new ManyMethodMatcher(new MethodMatcher("add", "(Ljava/lang/Object;)Z"),
                new MethodMatcher("put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;")));
    }

    private static ClassTypeMatcher collectionClasses() {
        // One ClassMatcher per configured class, built from Class.getName(), the dotted name; any
        // one of them matching is enough.
        ClassTypeMatcher[] matchers = new ClassTypeMatcher[AutomaticLeakDetection.COLLECTION_CLASSES.length];
        for (int i = 0; i < matchers.length; i++) {
            matchers[i] = new ClassMatcher(AutomaticLeakDetection.COLLECTION_CLASSES[i].getName());
        }
        return new AnyClassTypeMatcher(matchers);
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        // Static calls and an inactive detection state give no receiver to inspect.
        if (thisObj == null || !AutomaticLeakDetection.isActive()) {
            return null;
        }
        // The size is read on entry, before the element is added.
        int size = thisObj instanceof Map ? ((Map) thisObj).size() : ((Collection) thisObj).size();
        // Example: sizes 1000 and 1100 pass the size test, 1050 and 999 do not. Calls made on the
        // agent's own worker threads are skipped.
        if (size >= MIN_ELEMENTS && size % CHECK_EVERY == 0 && ObjectMonitor.getInstance().isEnabled()
                && !WorkerThreadFactory.getInstance().isAgentThread(Thread.currentThread().getId())) {
            ObjectMonitor.getInstance().monitorObjectSize(new ObjectDetails(thisObj));
        }
        return null;
    }
}
