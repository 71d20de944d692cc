/*
 * Turns collector memory-leak requests into calls on MemoryLeakCapturingTask,
 * AutomaticLeakDetection and ObjectMonitor. A start activates detection and then schedules the
 * run, and it is refused while a run is flagged as scheduled. A stop cancels the run first and
 * then deactivates detection. For each user action on a watched object, a capture passes the
 * object to monitorLeakObject and schedules its removal on the global scheduler after the capture
 * time, and a stop removes it at once.
 */
package com.calvodex.apminsight.agent.config;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.memoryleaks.config.AutomaticLeakDetection;
import com.calvodex.apminsight.agent.memoryleaks.config.MemoryLeaksEvents;
import com.calvodex.apminsight.agent.memoryleaks.monitor.ObjectMonitor;
import com.calvodex.apminsight.agent.memoryleaks.monitor.collections.SchedulerManager;
import com.calvodex.apminsight.agent.service.AgentServiceConstants;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Memory-leak requests from the collector: start and stop a profiling run, and user actions on
 * one watched object ("capture": send its histogram with every sample for
 * memleak.action.capture.duration minutes; "stop": stop sending it). Each action is answered with a
 * UI event carrying the action id.
 */
public class MemoryLeakUserActionHandler implements AgentServiceConstants {

    private static final String ACTION_CAPTURE = "capture", ACTION_STOP = "stop";
    private static final int DEFAULT_CAPTURE_MINUTES = 5;

    public static void startMemoryLeakProfiling(int captureDuration, int samplingInterval) {
        // A duplicate start is dropped even when its duration or interval differs; the running
        // task keeps its own settings.
        if (MemoryLeakCapturingTask.isOnDemandTaskAlreadyScheduled) {
            JavaAgent.logger.info("Memory leak profiling already in progress, request ignored.");
            return;
        }
        // Detection must be active before the task's first run, which happens immediately and
        // would end the run at once if isActive were false.
        AutomaticLeakDetection.getInstance().activate();
        MemoryLeakCapturingTask.schedule(captureDuration, samplingInterval);
    }

    public static void stopMemoryLeakProfiling() {
        // Also works when no run is scheduled, in which case cancel only clears the flag.
        MemoryLeakCapturingTask.cancel();
        AutomaticLeakDetection.getInstance().deActivate();
        JavaAgent.logger.info("Memory leak profiling stopped on request.");
    }

    public static void processUserTriggeredActions(List actions) {
        for (Object item : actions) {
            // Each action has its own try, so a malformed entry such as a non-map item or a
            // missing or non-numeric object id is only logged: it gets no UI event, and the
            // remaining actions still run.
            try {
                Map action = (Map) item;
                // String.valueOf turns a missing type into "null", which falls through to the
                // unknown-action branch.
                String type = String.valueOf(action.get(MEMLEAK_ACTION_TYPE));
                Object actionId = action.get(MEMLEAK_ACTION_ID);
                final long objectId = Long.parseLong(String.valueOf(action.get(MEMLEAK_OBJECT_ID)));
                final ObjectMonitor monitor = ObjectMonitor.getInstance();
                String result;
                // An id the monitor does not know is answered with a message and is not watched.
                if (!monitor.isObjectIdExists(objectId)) {
                    result = "Object is no longer watched";
                } else if (ACTION_CAPTURE.equals(type)) {
                    Object duration = action.get(MEMLEAK_ACTION_CAPTURE_DURATION);
                    monitor.monitorLeakObject(objectId);
                    // Each capture gets its own one-shot timer, so when the same object is
                    // captured twice, the first timer to fire removes it.
                    SchedulerManager.getGlobalScheduler().schedule(new Runnable() {
                        @Override
                        public void run() {
                            monitor.removeLeakObject(objectId);
                        }
                    }, duration == null ? DEFAULT_CAPTURE_MINUTES : Long.parseLong(duration.toString()), TimeUnit.MINUTES);
                    result = "Capture started";
                } else if (ACTION_STOP.equals(type)) {
                    monitor.removeLeakObject(objectId);
                    result = "Capture stopped";
                } else {
                    result = "Unknown action type " + type;
                }
                // The reply is tied to the object id and carries the action id as its only detail,
                // whatever the result.
                MemoryLeaksEvents.getInstance().addUiEvent(objectId, result, Collections.singletonList(actionId));
            } catch (Throwable th) {
                JavaAgent.logger.warn("Invalid memory leak user action {}. Exception: {}", item, th.getMessage());
            }
        }
    }
}
