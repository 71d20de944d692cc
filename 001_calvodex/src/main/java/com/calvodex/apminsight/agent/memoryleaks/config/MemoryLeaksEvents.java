/*
 * Collects memory-leak events as JSON objects in two buffers, one for UI events and one for data
 * events, and a scheduled task periodically drains them into a single batch and sends it on.
 * initialize starts that task, and clear or finish stops it. Each run first checks the default
 * context: while it is inactive, the run turns off automatic leak detection and leaves the buffers
 * untouched. Otherwise it copies UI events, then data events, into one list and empties both
 * buffers. It then sends the list through the data exporter or the agent service, depending on
 * agent config, and logs it.
 */
package com.calvodex.apminsight.agent.memoryleaks.config;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.art.MemoryLeakInfo;
import com.calvodex.apminsight.agent.config.MemoryLeakCapturingTask;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.dataexporter.DataExporterService;
import com.calvodex.apminsight.agent.memoryleaks.monitor.Histogram;
import com.calvodex.apminsight.agent.memoryleaks.monitor.ObjectDetails;
import com.calvodex.apminsight.agent.memoryleaks.monitor.collections.SchedulerManager;
import com.calvodex.org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MemoryLeaksEvents {

    /**
     * Data-event buffer, guarded by locking on the list itself in both the add methods and the
     * dispatcher.
     */
    private List<Object> dataEventsList;
    /**
     * UI-event buffer, guarded the same way by locking on itself.
     */
    private List<Object> uiEventsList;
    private ScheduledFuture<?> metricDispatcherFuture;
    private MemoryLeaksEvents(){
        dataEventsList = new ArrayList<>();
        uiEventsList = new ArrayList<>();
        metricDispatcherFuture = null;
    }
    /**
     * Holder class: the JVM builds INSTANCE once, on the first getInstance call, with no explicit
     * locking.
     */
    private static class MemoryLeaksEventsFactory{
        private static final MemoryLeaksEvents INSTANCE = new MemoryLeaksEvents();
    }
    public static MemoryLeaksEvents getInstance(){
        return MemoryLeaksEventsFactory.INSTANCE;
    }

    protected void initialize() {
        // Cancels any earlier schedule before making a new one, so a second initialize does not
        // leave two dispatchers running; false lets a dispatch already in progress finish.
        if(metricDispatcherFuture!=null && !metricDispatcherFuture.isCancelled()) {
            metricDispatcherFuture.cancel(false);
        }
        // With a fixed delay, the first run starts 30 s after scheduling and each later run starts
        // 60 s after the previous one ends.
        metricDispatcherFuture = SchedulerManager.getGlobalScheduler().scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                dispatchMetrics();
            }
        }, 30L, 60L, TimeUnit.SECONDS);
    }

    public void clear(){
        // Unlike finish, this interrupts a running dispatch and leaves both buffers as they are.
        if(metricDispatcherFuture!=null) {
            metricDispatcherFuture.cancel(true);
            metricDispatcherFuture = null;
        }
    }
    private void dispatchMetrics() {
        try {
            // Returning here, before the buffers are drained, keeps queued events until a later
            // run finds the context active.
            if (!ContextInfoManager.getInstance().getDefaultContextInfo().isActive()) {
                AutomaticLeakDetection.getInstance();
                if(AutomaticLeakDetection.isActive()){
                    if(MemoryLeakCapturingTask.isOnDemandTaskAlreadyScheduled){
                        MemoryLeakCapturingTask.isOnDemandTaskAlreadyScheduled = false;
                    }
                    AutomaticLeakDetection.getInstance().deActivate();
                }
                return;
            }
            List<Object> data = new ArrayList<>();

            // Each lock is held only while copying and clearing, so producers wait briefly; UI
            // events always come before data events in the batch.
            synchronized (uiEventsList) {
                if(!uiEventsList.isEmpty()) {
                    data.addAll(uiEventsList);
                    uiEventsList.clear();
                }
            }

            synchronized (dataEventsList) {
                if(!dataEventsList.isEmpty()) {
                    data.addAll(dataEventsList);
                    dataEventsList.clear();
                }
            }

            if(!data.isEmpty() && data.size() > 0) {
                try {
                    // The exporter path wraps the batch in a MemoryLeakInfo, while the
                    // agent-service path sends the raw list; both use the "memory_leak_data" key.
                    if (JavaAgent.getInstance().agentConfig.isDataExporterEnabled()) {
                        MemoryLeakInfo memoryLeakInfo = new MemoryLeakInfo(ContextInfoManager.getInstance().getDefaultContextInfo(), data);
                        DataExporterService.getInstance().sendData(ContextInfoManager.getInstance().getDefaultContextInfo(), "memory_leak_data", memoryLeakInfo);
                    } else {
                        JavaAgent.getInstance().getAgentService().sendDataToServer(ContextInfoManager.getInstance().getDefaultContextInfo(), "memory_leak_data", data);
                    }
                } catch (Exception e) {
                    // A failed send is only logged; the drained events are not put back, so that
                    // batch is lost.
                    JavaAgent.logger.fatal("Exception while dispatching metrics.", e);
                }

                JavaAgent.logger.fatal("Leak Data:");
                JavaAgent.logger.fatal(data.toString());

                data.clear();
            }
        } catch (Exception e) {
            JavaAgent.logger.fatal("Exception in dispatchMetrics", e);
        }
    }

    /**
     * Synchronized on the instance; it cancels without interrupting and empties only the data
     * buffer, so pending UI events stay queued.
     */
    protected synchronized void finish() {
        if (metricDispatcherFuture != null) {
            metricDispatcherFuture.cancel(false);
            metricDispatcherFuture = null;
        }
        dataEventsList.clear();
    }

    /**
     * Builds a DATA_METRIC record from the object's details; size_in_bytes, error_info and
     * error_params are added only when a histogram exists.
     */
    public void addDataEvent(ObjectDetails objectDetails){
        JSONObject json = new JSONObject();
        json.put("id", objectDetails.getObjectUUID());
        json.put("elements_count", objectDetails.getSize());
        json.put("class_name", objectDetails.getClazzName());
        json.put("object_type", objectDetails.getObjectType());
        json.put("age_in_millis", objectDetails.getAgeInMillis());
        json.put("capture_time", objectDetails.getObjectCapturedTime());
        json.put("update_time", System.currentTimeMillis());
        Histogram histogram = objectDetails.getHistogram();
        if(histogram!=null){
            JSONObject histogramJson = histogram.getHistogramAsJson();
            json.put("size_in_bytes", histogramJson.get("size_in_bytes"));
            json.put("error_info", histogramJson.get("error_info"));
            json.put("error_params",histogramJson.get("error_params"));
        }
        json.put("type",MetricType.DATA_METRIC.getType());
        addDataEvent(json);
    }

    /**
     * A null histogram adds nothing; otherwise the count, leak flag, time and OBJECT_SUMMARY type
     * are written into the JSON the histogram returns.
     */
    public void addDataEvent(Histogram histogram, int currentSize, Boolean isPotentialLeak){
        if(histogram!=null){
            JSONObject json = histogram.getHistogramAsJson();
            json.put("elements_count", currentSize);
            json.put("potential_leak", isPotentialLeak);
            json.put("update_time", System.currentTimeMillis());
            json.put("type",MetricType.OBJECT_SUMMARY.getType());
            addDataEvent(json);
        }
    }
    public void addDataEvent(JSONObject json) {
        synchronized (dataEventsList) {
            dataEventsList.add(json);
        }
    }

    public void addUiEvent(long hashId, String data) {
        addUiEvent(hashId, data , null);
    }

    /**
     * params may be null, which the two-argument overload always passes.
     */
    public void addUiEvent(long hashId, String data, List params) {
        JSONObject json = new JSONObject();
        json.put("id", hashId);
        json.put("type",MetricType.UI_METRIC.getType());
        json.put("data", data);
        json.put("params", params);
        json.put("update_time",System.currentTimeMillis());
        synchronized (uiEventsList) {
            uiEventsList.add(json);
        }
    }

    /**
     * Each constant's number is what goes into an event's "type" field, for example UI_METRIC
     * gives 1002.
     */
    public enum MetricType {

        DATA_METRIC(1001),
        UI_METRIC(1002),
        OBJECT_SUMMARY(1003),
        OBJECT_PERSISTANCE(1004),
        TRANSACTION_TRACE(1005),
        GROWTH_REPORT(1006),
        REMOVED_IDS(1007);

        int type;

        MetricType(int type) {
            this.type = type;
        }

        public int getType() {
            return this.type;
        }
    }
}
