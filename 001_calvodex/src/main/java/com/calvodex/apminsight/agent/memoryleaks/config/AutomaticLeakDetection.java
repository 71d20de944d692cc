package com.calvodex.apminsight.agent.memoryleaks.config;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.InterceptorDefinitionFactory;
import com.calvodex.apminsight.agent.memoryleaks.monitor.ObjectMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * While active, the add/put methods of the common collection classes are woven
 * (CollectionMapInterceptorDefinition), so large growing collections get watched by ObjectMonitor,
 * and MemoryLeaksEvents sends what is found.
 */
public class AutomaticLeakDetection {

    /**
     * The classes whose add/put methods are woven. Subclasses and LinkedHashMap/HashSet, which use
     * these methods, are covered too.
     */
    public static final Class<?>[] COLLECTION_CLASSES = {ArrayList.class, LinkedList.class, HashMap.class, TreeMap.class, ConcurrentHashMap.class};

    private static final AutomaticLeakDetection INSTANCE = new AutomaticLeakDetection();
    private static volatile boolean isActive = false;

    public static AutomaticLeakDetection getInstance() {
        return INSTANCE;
    }

    public static boolean isActive() {
        return isActive;
    }

    public synchronized void activate() {
        if (isActive) {
            return;
        }
        ObjectMonitor.getInstance().enableObjectMonitor();
        InterceptorDefinitionFactory.getInstance().addClassesToInterceptorDefMap();
        isActive = true;
        retransformCollections();
        MemoryLeaksEvents.getInstance().initialize();
        JavaAgent.logger.info("Memory leak detection activated.");
    }

    /**
     * The dispatcher keeps running, so events already buffered are still sent.
     */
    public synchronized void deActivate() {
        if (!isActive) {
            return;
        }
        isActive = false;
        InterceptorDefinitionFactory.getInstance().removeClassesFromInterceptorDefMap();
        retransformCollections();
        ObjectMonitor.getInstance().clearObjectMonitorData();
        JavaAgent.logger.info("Memory leak detection deactivated.");
    }

    private void retransformCollections() {
        try {
            JavaAgent.getInstance().getInstrumentation().retransformClasses(COLLECTION_CLASSES);
        } catch (Throwable th) {
            JavaAgent.logger.warn("Unable to retransform collection classes for memory leak detection. Exception: {}", th.getMessage());
        }
    }
}
