/*
 * Keeps an agent-wide registry of CallerAsyncRootTracker objects keyed by Integer, plus two timing
 * settings (ttl and queueCheckInterval) that init can override from configuration. Callers
 * register trackers with addToWaitList and look them up or remove them by key.
 * invalidateDeadTrackers is the sweep: it marks each tracker older than ttl as timed out and drops
 * it from the registry. queueCheckInterval is only stored and exposed here.
 */
package com.calvodex.apminsight.agent.tracing;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.JavaAgentConstants;
import com.calvodex.apminsight.agent.logging.AgentLogger;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AsyncTracerService implements JavaAgentConstants {

    /**
     * Created lazily by getInstance.
     */
    private static AsyncTracerService asyncTracerService;
    private Map<Integer, CallerAsyncRootTracker> asyncWaitingTasks;

    private long ttl = ASYNC_TRACKERS_TTL_DV;
    private long queueCheckInterval = ASYNC_QUEUE_CHECK_INTERVAL_DV;

    private AgentLogger logger;

    private AsyncTracerService() {
        // With the synchronized wrapper, each put, get and remove locks the map. Iterating the map
        // needs an explicit lock on it, which invalidateDeadTrackers takes.
        this.asyncWaitingTasks = Collections.synchronizedMap(new HashMap<>());
        this.logger = JavaAgent.logger;
    }

    /**
     * Each key is parsed on its own. A missing key leaves the current value, " 5000 " is trimmed
     * to 5000, and a non-numeric value such as "abc" is caught, logged, and leaves the current
     * value in place.
     */
    public void init(Map<String, Object> conf) {
        try {
            Object temp = conf.get("async.tracker.ttl");
            if (temp != null) {
                this.ttl = Long.parseLong(temp.toString().trim());
            }
        } catch (Throwable th) {
            logger.warn("[AsyncTracerService] Invalid value for {}. Using default {} ms.", "async.tracker.ttl", ttl);
        }

        try {
            Object temp = conf.get("async.queue.check.interval");
            if (temp != null) {
                this.queueCheckInterval = Long.parseLong(temp.toString().trim());
            }
        } catch (Throwable th) {
            logger.warn("[AsyncTracerService] Invalid value for {}. Using default {} ms.", "async.queue.check.interval", queueCheckInterval);
        }
        logger.info("Async Tracer Service updated");
    }

    public static AsyncTracerService getInstance() {
        // There is no locking around this check-then-create.
        if (asyncTracerService == null) {
            asyncTracerService = new AsyncTracerService();
        }
        return asyncTracerService;
    }

    public long getQueueCheckInterval() {
        return this.queueCheckInterval;
    }

    public long getTtl() {
        return this.ttl;
    }

    /**
     * An existing tracker under the same key is replaced.
     */
    public void addToWaitList(Integer key, CallerAsyncRootTracker caat) {
        this.asyncWaitingTasks.put(key, caat);
    }

    /**
     * Returns the removed tracker, or null if the key was absent.
     */
    public CallerAsyncRootTracker evictTracker(Integer key) {
        return this.asyncWaitingTasks.remove(key);
    }

    public CallerAsyncRootTracker getTracker(Integer key) {
        return this.asyncWaitingTasks.get(key);
    }

    public void invalidateDeadTrackers() {
        if (asyncWaitingTasks.isEmpty()) {
            return;
        }
        logger.info("[AsyncTracerService] Invalidate process initiated");
        Map<Integer, CallerAsyncRootTracker> currentWL;
        // Copies a snapshot under the map lock so the age checks below run without holding it.
        // Trackers added after the copy wait for the next call.
        synchronized (asyncWaitingTasks) {
            currentWL = new HashMap<>(asyncWaitingTasks);
        }
        if (currentWL == null || currentWL.isEmpty()) {
            return;
        }
        Set<Integer> deadTrackers = new HashSet<>();
        for (Map.Entry<Integer, CallerAsyncRootTracker> e : currentWL.entrySet()) {
            CallerAsyncRootTracker caat = e.getValue();
            // Example: with a ttl of 60000 and a tracker started 70000 ms ago, the tracker is
            // dead. It is marked timed out before it is removed.
            if (System.currentTimeMillis() - caat.getStartTime() >= ttl) {
                deadTrackers.add(e.getKey());
                caat.markTimedOut();
            }
        }
        if (deadTrackers.isEmpty()) {
            return;
        }
        // Removes by key under the lock so the removal does not interleave with other synchronized
        // map access.
        synchronized (this.asyncWaitingTasks) {
            this.asyncWaitingTasks.keySet().removeAll(deadTrackers);
        }
        logger.info("[AsyncTracerService] {} txns/trackers invalidated.", deadTrackers.size());
        currentWL.clear();
        deadTrackers.clear();
    }
}
