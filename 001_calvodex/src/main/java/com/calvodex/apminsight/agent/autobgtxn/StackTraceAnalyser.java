package com.calvodex.apminsight.agent.autobgtxn;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.InterceptorDefinitionFactory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Picks background transaction candidates from sampled stacks. In each stack the outermost frame of
 * application code (not of the JDK, the agent or a common library, not a constructor, lambda,
 * generated class or a main method, which would never end) is where that work entered the
 * application; these entry methods, most frequent first, are registered for on-demand
 * instrumentation, where the factory caps them. One analysis runs at a time.
 */
public class StackTraceAnalyser implements Runnable {
    private static final String[] NON_APPLICATION_PACKAGES = {"java.", "javax.", "jakarta.", "jdk.", "sun.", "com.sun.", "com.calvodex.",
            "org.apache.", "org.springframework.", "org.eclipse.", "org.hibernate.", "org.jboss.", "org.glassfish.", "io.netty.",
            "io.vertx.", "io.micronaut.", "io.quarkus.", "reactor.", "kotlin.", "kotlinx.", "scala.", "groovy.", "org.codehaus.groovy.",
            "com.google.", "com.fasterxml.", "org.slf4j.", "ch.qos.", "com.mysql.", "org.postgresql.", "oracle.", "com.zaxxer.",
            "org.quartz.", "io.grpc.", "com.mongodb.", "org.mongodb.", "com.datastax.", "redis.", "io.lettuce.", "okhttp3.", "org.junit."};

    public static volatile boolean willAnalyseDroppedTrackers = false;
    private static final AtomicBoolean ANALYSING = new AtomicBoolean(false);

    private final List<StackTraceElement[]> stackTraces;

    public StackTraceAnalyser(List<StackTraceElement[]> stackTraces) {
        this.stackTraces = stackTraces;
        ANALYSING.set(true);
    }

    public static boolean canAcceptStackTraces() {
        return !ANALYSING.get();
    }

    public void run() {
        try {
            Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
            for (StackTraceElement[] stackTrace : stackTraces) {
                StackTraceElement entry = findApplicationEntry(stackTrace);
                if (entry != null) {
                    String key = entry.getClassName() + '#' + entry.getMethodName();
                    Integer count = counts.get(key);
                    counts.put(key, count == null ? 1 : count + 1);
                }
            }
            while (!counts.isEmpty()) {
                Map.Entry<String, Integer> top = null;
                for (Map.Entry<String, Integer> candidate : counts.entrySet()) {
                    top = top == null || candidate.getValue() > top.getValue() ? candidate : top;
                }
                counts.remove(top.getKey());
                String[] classAndMethod = top.getKey().split("#");
                JavaAgent.logger.debug("[StackTraceAnalyser] Background transaction candidate {}.{} seen in {} of {} stacks", classAndMethod[0], classAndMethod[1], top.getValue(), stackTraces.size());
                InterceptorDefinitionFactory.getInstance().registerOnDemandMethodForInstrumentation(classAndMethod[0], classAndMethod[1]);
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("[StackTraceAnalyser] Stack trace analysis failed. Exception: {}", th.toString());
        } finally {
            willAnalyseDroppedTrackers = false;
            ANALYSING.set(false);
        }
    }

    /**
     * Stacks start with the innermost frame, so the last application frame is the outermost.
     */
    static StackTraceElement findApplicationEntry(StackTraceElement[] stackTrace) {
        for (int i = stackTrace.length - 1; i >= 0; i--) {
            if (isApplicationFrame(stackTrace[i])) {
                return stackTrace[i];
            }
        }
        return null;
    }

    private static boolean isApplicationFrame(StackTraceElement frame) {
        String className = frame.getClassName();
        String methodName = frame.getMethodName();
        if (methodName.startsWith("<") || methodName.equals("main") || methodName.startsWith("lambda$") || className.contains("$$") || className.contains("$Proxy") || className.contains("/")) {
            return false;
        }
        for (String prefix : NON_APPLICATION_PACKAGES) {
            if (className.startsWith(prefix)) {
                return false;
            }
        }
        return true;
    }
}
