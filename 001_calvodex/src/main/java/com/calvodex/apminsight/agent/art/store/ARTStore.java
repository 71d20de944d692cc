/*
 * Keeps one packet list per context name in a concurrent map. add appends under the list's own
 * lock, and getDataToDispatch drains a list under that same lock. isAnyDataToSend lets a caller
 * check whether any list is non-empty. Lists are cleared but never removed from the map, so a
 * context keeps its list once it has one.
 */
package com.calvodex.apminsight.agent.art.store;

import com.calvodex.apminsight.agent.art.ARTData;
import com.calvodex.apminsight.agent.art.dispatcher.ARTDataDispatcher;
import com.calvodex.apminsight.agent.context.ContextInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ART packets waiting for ARTDataDispatcher, per context name. A context reaching MAX_PER_CONTEXT
 * packets is dispatched at once.
 */
public class ARTStore {

    private static final int MAX_PER_CONTEXT = 1000;
    private static final ARTStore INSTANCE = new ARTStore();

    private final Map<String, List<ARTData>> store = new ConcurrentHashMap<>();

    private ARTStore() {
    }

    public static ARTStore getInstance() {
        return INSTANCE;
    }

    public void add(ContextInfo contextInfo, ARTData data) {
        // computeIfAbsent creates the list atomically, so two threads adding a context's first
        // packet share one list.
        List<ARTData> list = store.computeIfAbsent(contextInfo.getContextName(), k -> new ArrayList<>());
        int size;
        synchronized (list) {
            list.add(data);
            // The size is read under the lock, so for each fill only one caller sees the value
            // 1000.
            size = list.size();
        }
        // Only the add that brings the size to exactly 1000 triggers the dispatch; later adds to a
        // list that was not drained do not trigger it again.
        if (size == MAX_PER_CONTEXT) {
            ARTDataDispatcher.emergencyDispatch(contextInfo);
        }
    }

    public boolean isAnyDataToSend() {
        for (List<ARTData> list : store.values()) {
            synchronized (list) {
                if (!list.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Hands out the context's pending packets and empties its list; never null.
     */
    public List<ARTData> getDataToDispatch(ContextInfo contextInfo) {
        List<ARTData> list = store.get(contextInfo.getContextName());
        if (list == null) {
            return new ArrayList<>();
        }
        synchronized (list) {
            // Copying and clearing under the same lock means a concurrent add lands either in the
            // returned copy or in the emptied list, and is never lost.
            List<ARTData> data = new ArrayList<>(list);
            list.clear();
            return data;
        }
    }
}
