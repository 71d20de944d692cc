package com.calvodex.apminsight.agent.sequence;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bounded bag of a transaction's records; adds beyond the capacity are dropped. Async completions
 * may add from other threads.
 */
public class SequenceBag<E> implements Iterable<E> {

    private final int capacity;

    private final List<E> elements = new CopyOnWriteArrayList<E>();

    public SequenceBag(int capacity) {
        this.capacity = capacity;
    }

    public synchronized void add(E element) {
        if (element != null && elements.size() < capacity) {
            elements.add(element);
        }
    }

    public int size() {
        return elements.size();
    }

    public Iterator<E> iterator() {
        return elements.iterator();
    }
}
