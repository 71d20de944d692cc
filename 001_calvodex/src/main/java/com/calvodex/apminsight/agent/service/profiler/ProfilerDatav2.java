package com.calvodex.apminsight.agent.service.profiler;

import com.calvodex.apminsight.agent.metric.MetricConstants;
import com.calvodex.org.json.simple.JSONArray;
import com.calvodex.org.json.simple.JSONObject;
import com.calvodex.org.json.simple.JSONStreamAware;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Profile of one thread-profiling run: a call tree merged from the sampled stacks (bottom frame
 * first), the count of each method found on top of a stack, the last top-N high-CPU and
 * high-allocation threads, and the thread dumps saved on the way. Application methods found
 * often on top are marked for auto-instrumentation.
 */
public class ProfilerDatav2 implements JSONStreamAware, MetricConstants {

    private static final int MAX_SAVED_DUMPS = 5;
    private static final int MARK_THRESHOLD = 3;
    private static final int MAX_MARKED_METHODS = 25;
    private static final String[] NON_APP_PACKAGES = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "com.calvodex."};

    private final int stackDepth;
    private final Map<String, Node> profileTree = new LinkedHashMap<>();
    private final Map<String, Integer> currentMethods = new HashMap<>();
    private final Map<String, Integer> appMethodCounts = new HashMap<>();
    private final Map<String, Set<String>> markedMethods = new LinkedHashMap<>();
    private final Map<Long, JSONObject> topThreads = new LinkedHashMap<>();
    private final List<File> savedDumps = new CopyOnWriteArrayList<>();
    private long totalCallCount = 0;
    private int markedCount = 0;

    private static class Node {
        private int callCount = 0;
        private final Set<Integer> lines = new TreeSet<>();
        private final Map<String, Node> children = new LinkedHashMap<>();
    }

    /**
     * A depth of 0 or less keeps whole stacks. The sampler already cuts the thread lists to topN.
     */
    public ProfilerDatav2(int stackDepth, int topN) {
        this.stackDepth = stackDepth > 0 ? stackDepth : Integer.MAX_VALUE;
    }

    public synchronized void addStackTrace(StackTraceElement[] stackTrace) {
        if (stackTrace == null || stackTrace.length == 0) {
            return;
        }
        // The frames nearest the top are kept when the stack is deeper than the limit.
        Map<String, Node> level = profileTree;
        for (int i = Math.min(stackTrace.length, stackDepth) - 1; i >= 0; i--) {
            String element = stackTrace[i].getClassName() + '.' + stackTrace[i].getMethodName();
            Node node = level.get(element);
            if (node == null) {
                node = new Node();
                level.put(element, node);
            }
            node.callCount++;
            if (stackTrace[i].getLineNumber() > 0) {
                node.lines.add(stackTrace[i].getLineNumber());
            }
            level = node.children;
        }
        totalCallCount++;
        String currMethod = stackTrace[0].getClassName() + '.' + stackTrace[0].getMethodName();
        Integer count = currentMethods.get(currMethod);
        currentMethods.put(currMethod, count == null ? 1 : count + 1);
        for (StackTraceElement element : stackTrace) {
            if (isAppMethod(element)) {
                markIfFrequent(element);
                break;
            }
        }
    }

    private boolean isAppMethod(StackTraceElement element) {
        String className = element.getClassName();
        for (String pkg : NON_APP_PACKAGES) {
            if (className.startsWith(pkg)) {
                return false;
            }
        }
        // Lambdas, proxies and constructors cannot be instrumented by name.
        return !className.contains("$$") && !className.contains("$Lambda") && element.getMethodName().indexOf('$') < 0 && element.getMethodName().indexOf('<') < 0;
    }

    /**
     * The first application frame from the top is the method the time is spent in. It is marked
     * once it has been seen MARK_THRESHOLD times; class names are kept in the slash form of the
     * interceptor definitions.
     */
    private void markIfFrequent(StackTraceElement element) {
        String className = element.getClassName().replace('.', '/');
        String key = className + '.' + element.getMethodName();
        Integer count = appMethodCounts.get(key);
        count = count == null ? 1 : count + 1;
        appMethodCounts.put(key, count);
        if (count == MARK_THRESHOLD && markedCount < MAX_MARKED_METHODS) {
            Set<String> methods = markedMethods.get(className);
            if (methods == null) {
                methods = new LinkedHashSet<>();
                markedMethods.put(className, methods);
            }
            methods.add(element.getMethodName());
            markedCount++;
        }
    }

    /**
     * Keeps the threads of the latest sample only. The list is copied at once, because the caller
     * re-sorts the list it comes from.
     */
    public synchronized void setHighCPUThreads(List<ThreadInfo> threads) {
        topThreads.clear();
        for (ThreadInfo info : threads) {
            getTopThreadEntry(info).put(TP_IS_HIGH_CPU, true);
        }
    }

    public synchronized void setHighMemoryThreads(List<ThreadInfo> threads) {
        for (ThreadInfo info : threads) {
            getTopThreadEntry(info).put(TP_IS_HIGH_MEMORY, true);
        }
    }

    private JSONObject getTopThreadEntry(ThreadInfo info) {
        JSONObject entry = topThreads.get(info.getThreadId());
        if (entry == null) {
            entry = new JSONObject();
            entry.put(TP_THREAD_ID, info.getThreadId());
            entry.put(TP_THREAD_NAME, info.getThreadName());
            entry.put(TP_THREAD_STATE, String.valueOf(info.getThreadState()));
            StackTraceElement[] stack = info.getStackTrace();
            entry.put(TP_CURRENT_METHOD, stack.length > 0 ? stack[0].getClassName() + '.' + stack[0].getMethodName() : "");
            entry.put(TP_IS_HIGH_CPU, false);
            entry.put(TP_IS_HIGH_MEMORY, false);
            topThreads.put(info.getThreadId(), entry);
        }
        return entry;
    }

    public boolean isDumpSpaceAvailable() {
        return savedDumps.size() < MAX_SAVED_DUMPS;
    }

    public void saveDump(File dumpFile) {
        if (dumpFile != null) {
            savedDumps.add(dumpFile);
        }
    }

    public List<File> getSavedDumps() {
        return savedDumps;
    }

    public synchronized boolean isEmpty() {
        return totalCallCount == 0;
    }

    public synchronized long getTotalCallCount() {
        return totalCallCount;
    }

    /**
     * Class name to comma-joined method names, the format of sanitizeInterceptorDefinitions.
     */
    public synchronized Map<String, String> getMarkedClassesForInstrumentation() {
        Map<String, String> marked = new HashMap<>();
        for (Map.Entry<String, Set<String>> entry : markedMethods.entrySet()) {
            StringBuilder methods = new StringBuilder();
            for (String method : entry.getValue()) {
                methods.append(methods.length() > 0 ? "," : "").append(method);
            }
            marked.put(entry.getKey(), methods.toString());
        }
        return marked;
    }

    /**
     * {"pTree":[{"se":..,"cpc":..,"line":[..],"child":[..]}..], "currMethod":[{"method":..,"count":..}..],
     * "top_n":{"data":[{"threadID":..,"name":..,"state":..,"currMethod":..,"isHighCPU":..,"isHighMemory":..}..]}}
     */
    @Override
    public synchronized void writeJSONString(Writer out) throws IOException {
        JSONObject json = new JSONObject();
        json.put(TP_PROFILE_TREE, toJSON(profileTree));
        JSONArray methods = new JSONArray();
        for (Map.Entry<String, Integer> entry : currentMethods.entrySet()) {
            JSONObject method = new JSONObject();
            method.put(TP_METHOD, entry.getKey());
            method.put(TP_METHOD_COUNT, entry.getValue());
            methods.add(method);
        }
        json.put(TP_CURRENT_METHOD, methods);
        JSONObject topNThreads = new JSONObject();
        topNThreads.put(TP_TOP_N_DATA, new ArrayList<>(topThreads.values()));
        json.put(TP_TOP_N, topNThreads);
        json.writeJSONString(out);
    }

    private JSONArray toJSON(Map<String, Node> nodes) {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, Node> entry : nodes.entrySet()) {
            JSONObject node = new JSONObject();
            node.put(TP_STACK_ELEMENT, entry.getKey());
            node.put(TP_CALL_COUNT, entry.getValue().callCount);
            node.put(TP_LINE_NUMBERS, new ArrayList<>(entry.getValue().lines));
            node.put(TP_CHILD_NODE, toJSON(entry.getValue().children));
            array.add(node);
        }
        return array;
    }
}
