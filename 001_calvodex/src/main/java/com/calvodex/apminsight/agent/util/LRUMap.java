/*
 * A size-bounded map whose eviction is done by the LinkedHashMap itself after each put. Every
 * method locks this object, because in access order even get reorders entries.
 */
package com.calvodex.apminsight.agent.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds at most maxSize entries; the least recently used entry is dropped first.
 */
public class LRUMap<K, V> {
    private final Map<K, V> map;

    public LRUMap(final int maxSize) {
        // The true flag selects access order, so get and put move an entry to the end and eviction
        // takes the front entry.
        this.map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxSize;
            }
        };
    }

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized void put(K key, V value) {
        map.put(key, value);
    }

    public synchronized void clear() {
        map.clear();
    }
}
