package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.JavaAgent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Transaction traces of the current minute by key (namespace, or namespace plus a random suffix),
 * handed over and cleared at each upload. At most MAX_TRACES are held; forced puts (synthetic
 * monitoring traces) and replacements of a held key are always taken.
 */
public class SequenceTraceStore {

    private static final int MAX_TRACES = 100;

    private final Map<String, SequenceTrace> traces = new LinkedHashMap<String, SequenceTrace>();

    private static SequenceTraceStore getStore() {
        return SequenceService.getInstance().getSequenceTraceStore();
    }

    public static void constructTraceAndPut(String key, SequenceHeader sh, int traceReason) {
        constructTraceAndPut(key, sh, traceReason, false);
    }

    public static void constructTraceAndPut(String key, SequenceHeader sh, int traceReason, boolean force) {
        SequenceTraceStore store = getStore();
        if (store.hasRoom(key, force)) {
            store.store(key, new SequenceTrace(sh, traceReason), force);
        }
    }

    public static SequenceTrace get(String key) {
        SequenceTraceStore store = getStore();
        synchronized (store) {
            return store.traces.get(key);
        }
    }

    public static void put(String key, SequenceTrace trace) {
        getStore().store(key, trace, false);
    }

    public static void replace(String key, SequenceTrace trace) {
        getStore().store(key, trace, true);
    }

    private synchronized boolean hasRoom(String key, boolean force) {
        if (force || traces.size() < MAX_TRACES || traces.containsKey(key)) {
            return true;
        }
        JavaAgent.logger.debug("Trace store full ({}). Dropping trace {}", MAX_TRACES, key);
        return false;
    }

    private synchronized void store(String key, SequenceTrace trace, boolean force) {
        if (hasRoom(key, force)) {
            traces.put(key, trace);
        }
    }

    /**
     * The held traces, removed from the store.
     */
    public synchronized List<SequenceTrace> getSequenceTracesToSend() {
        List<SequenceTrace> toSend = new ArrayList<SequenceTrace>(traces.values());
        traces.clear();
        return toSend;
    }
}
