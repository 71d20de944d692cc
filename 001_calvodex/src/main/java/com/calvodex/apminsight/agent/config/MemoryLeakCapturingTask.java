/*
 * Runs one timed memory-leak profiling pass on the global scheduler. schedule starts the task at
 * once and repeats it with a fixed delay. Each run either samples every tracked object or, once
 * the end time passes or automatic leak detection is no longer active, cancels itself and switches
 * detection off. Each sample refreshes the object's size, feeds it to the object's regression
 * model and queues a data event, and it adds a histogram event for watched objects. The static
 * flag and future are shared between schedule and cancel, and MemoryLeakUserActionHandler reads
 * the flag before starting a new run.
 */
package com.calvodex.apminsight.agent.config;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.memoryleaks.config.AutomaticLeakDetection;
import com.calvodex.apminsight.agent.memoryleaks.config.MemoryLeaksEvents;
import com.calvodex.apminsight.agent.memoryleaks.monitor.Histogram;
import com.calvodex.apminsight.agent.memoryleaks.monitor.ObjectDetails;
import com.calvodex.apminsight.agent.memoryleaks.monitor.ObjectMonitor;
import com.calvodex.apminsight.agent.memoryleaks.monitor.RegressionModel;
import com.calvodex.apminsight.agent.memoryleaks.monitor.collections.SchedulerManager;
import com.calvodex.org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One on-demand memory-leak profiling run: every sampling interval, the size of each watched
 * object is read and queued as an event; a steadily growing object, or one a user asked about,
 * also gets its histogram. At the end of the run leak detection is switched off.
 */
public class MemoryLeakCapturingTask implements Runnable {

    /**
     * Floor for the sampling interval: schedule raises smaller requests to it, so a request for 3
     * seconds samples every 10.
     */
    private static final int MIN_INTERVAL_SECONDS = 10;

    /**
     * Set by schedule and cleared by cancel; volatile so the handler's unsynchronized check sees a
     * run started on another thread.
     */
    public static volatile boolean isOnDemandTaskAlreadyScheduled = false;
    /**
     * Read and written only inside the synchronized schedule and cancel; null when no run is
     * scheduled.
     */
    private static ScheduledFuture<?> capturingFuture;

    /**
     * Absolute wall-clock deadline in milliseconds, compared with System.currentTimeMillis() on
     * every run.
     */
    private final long endTime;

    private MemoryLeakCapturingTask(long endTime) {
        this.endTime = endTime;
    }

    /**
     * durationMinutes is the length of the run, samplingIntervalSeconds the time between samples
     * (at least MIN_INTERVAL_SECONDS).
     */
    static synchronized void schedule(int durationMinutes, int samplingIntervalSeconds) {
        long interval = Math.max(samplingIntervalSeconds, MIN_INTERVAL_SECONDS);
        // A duration below one minute counts as one, so schedule(0, 5) ends one minute from now
        // and samples every 10 seconds.
        MemoryLeakCapturingTask task = new MemoryLeakCapturingTask(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(Math.max(durationMinutes, 1)));
        // An initial delay of 0 takes the first sample right away; with a fixed delay the interval
        // counts from the end of each sample, so samples never overlap.
        capturingFuture = SchedulerManager.getGlobalScheduler().scheduleWithFixedDelay(task, 0, interval, TimeUnit.SECONDS);
        isOnDemandTaskAlreadyScheduled = true;
        JavaAgent.logger.info("Memory leak profiling started for {} minute(s), sampling every {} seconds.", durationMinutes, interval);
    }

    static synchronized void cancel() {
        if (capturingFuture != null) {
            // false lets a sample that is already running finish instead of interrupting it; run
            // itself calls cancel from inside the task.
            capturingFuture.cancel(false);
            capturingFuture = null;
        }
        isOnDemandTaskAlreadyScheduled = false;
    }

    @Override
    public void run() {
        try {
            // Ends the run when detection was switched off elsewhere, for example by
            // stopMemoryLeakProfiling, or when the deadline has passed; cancel clears the flag
            // before deactivation.
            if (!AutomaticLeakDetection.isActive() || System.currentTimeMillis() >= endTime) {
                cancel();
                AutomaticLeakDetection.getInstance().deActivate();
                JavaAgent.logger.info("Memory leak profiling completed.");
                return;
            }
            capture();
        } catch (Throwable th) {
            JavaAgent.logger.warn("Error while capturing memory leak data. Exception: {}", th.getMessage());
        }
    }

    private void capture() {
        ObjectMonitor monitor = ObjectMonitor.getInstance();
        MemoryLeaksEvents events = MemoryLeaksEvents.getInstance();
        // Ids are collected here and removed only after the loop, not while the tracked map is
        // being iterated.
        ArrayList<Long> removedIds = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Map.Entry<Long, ObjectDetails> entry : monitor.getTrackedIdToObjectType().entrySet()) {
            long uuid = entry.getKey();
            ObjectDetails details = entry.getValue();
            Object obj = details.getObject();
            // An entry whose getObject returns null is dropped from tracking, and all such ids are
            // reported together after the loop.
            if (obj == null) {
                removedIds.add(uuid);
                continue;
            }
            int size = details.updateSize();
            RegressionModel model = monitor.getRegressionModelForId(uuid);
            boolean isGrowing = false;
            // Without a regression model the object never counts as growing, so it only gets its
            // size event.
            if (model != null) {
                model.addData(now, size);
                isGrowing = model.isGrowing();
            }
            // The leak UI event is queued only when monitorLeakObject returns true for this id.
            if (isGrowing && monitor.monitorLeakObject(uuid)) {
                JavaAgent.logger.info("Potential memory leak: {} grows by {} elements per minute", model, (long) model.getSlope());
                events.addUiEvent(uuid, "Potential memory leak in " + details.getClazzName(), Arrays.asList(details.getName(), size));
            }
            boolean isLeakWatched;
            // The watch map is read under its own monitor, and the answer is kept in a local so
            // the histogram work runs outside the lock.
            synchronized (monitor.getLeakObject()) {
                isLeakWatched = monitor.getLeakObject().containsKey(uuid);
            }
            if (isLeakWatched) {
                Histogram histogram = monitor.getMemoryCalculator().getHistogram(obj);
                histogram.setObjectUUID(uuid);
                details.setHistogram(histogram);
                events.addDataEvent(histogram, size, isGrowing);
            }
            // Every object that is still present gets its size event on each sample, whether it is
            // watched or not.
            events.addDataEvent(details);
        }
        // One REMOVED_IDS event lists every id dropped in this sample, stamped with the sample
        // time.
        if (!removedIds.isEmpty()) {
            monitor.removeObjectUUIDFromTrackedIds(removedIds);
            JSONObject json = new JSONObject();
            json.put("ids", removedIds);
            json.put("update_time", now);
            json.put("type", MemoryLeaksEvents.MetricType.REMOVED_IDS.getType());
            events.addDataEvent(json);
        }
    }
}
