/*
 * Runs periodically to ship collected metrics and sequence traces, acting only on every Nth call
 * as set by the polling interval. A dispatching run gets the store from
 * MetricStoreController.changeMetricStore, takes pending sequence traces, waits five seconds,
 * builds instance metrics and prints statistics. It then either hands the store to the data
 * exporter or sends metrics and traces per context itself, and finally cleans the store and
 * refreshes config. Metrics are grouped into per-context queues, with "all" metrics copied into
 * every context, and failed sends may be cached to file when caching is enabled.
 */
package com.calvodex.apminsight.agent.metrics.data.transport;

import com.calvodex.apminsight.agent.AgentState;
import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.dataexporter.DataExporterService;
import com.calvodex.apminsight.agent.metrics.Metric;
import com.calvodex.apminsight.agent.metrics.store.DataCacher;
import com.calvodex.apminsight.agent.metrics.store.InstanceMetricConstructor;
import com.calvodex.apminsight.agent.metrics.store.MetricStore;
import com.calvodex.apminsight.agent.metrics.store.MetricStoreController;
import com.calvodex.apminsight.agent.ondemand.OnDemandTasksHandler;
import com.calvodex.apminsight.agent.sequence.SequenceTrace;
import com.calvodex.apminsight.agent.sequence.SequenceTraceStore;
import com.calvodex.apminsight.agent.service.AgentServiceConstants;
import com.calvodex.apminsight.agent.service.JavaAgentService;
import com.calvodex.apminsight.agent.statistics.StatisticsPrinter;
import com.calvodex.apminsight.agent.util.FileUtil;
import com.calvodex.org.apache.logging.log4j.Level;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class MetricDataDispatcher implements Runnable {

    public static final long DISPATCH_WAIT_TIME = 5 * 1000;
    /**
     * Start of the window reported in the next metrics payload. It advances to a cycle's start
     * time after any context's send succeeds, and all contexts share it.
     */
    private long lastDispatched = System.currentTimeMillis();
    private JavaAgent agent;
    private JavaAgentService agentService;
    /**
     * Static, so every instance shares one counter; it is a byte, so it depends on the reset below
     * to stay in range.
     */
    private static byte cycleCount = 0;

    public MetricDataDispatcher(JavaAgent agent) {
        this.agent = agent;
        this.agentService = agent.getAgentService();
    }

    @SuppressWarnings({ "rawtypes" })
    @Override
    public void run() {
        try {
            cycleCount++;
            // Dispatches only on every (pollingInterval / 60)th call, e.g. 180 gives every 3rd
            // call. JavaAgentConfig keeps the interval at least 60.
            if (cycleCount % (agent.getAgentConfig().getAgentPollingInterval() / 60) != 0) {
                return;
            }

            long startTime = System.currentTimeMillis();
            JavaAgent.logger.log(Level.TRACE, "Metric dispatching started at {} ms", startTime);

            MetricStore metricStore = MetricStoreController.changeMetricStore();
            SequenceTraceStore seqTraceStore = agentService.getSequenceService().getSequenceTraceStore();
            List tracesList = null;
            // Read while holding the trace store's monitor, so the read does not interleave with
            // other code synchronizing on that store.
            synchronized (seqTraceStore) {
                tracesList = seqTraceStore.getSequenceTracesToSend();
            }
            // This pause happens on the dispatching thread, after the store and traces are taken
            // and before instance metrics are built, and it counts toward the logged time
            // consumed.
            Thread.sleep(DISPATCH_WAIT_TIME);
            InstanceMetricConstructor.construct(metricStore);
            StatisticsPrinter.getGlobalPrinter().print(JavaAgent.logger, Level.INFO, agent.getAgentConfig().printAgentStatistics());
            // Reset happens only on a dispatching call where the count has reached 60, so the
            // next dispatch is a full interval later whatever the interval.
            if (cycleCount >= 60) {
                cycleCount = 0;
            }

            // With the exporter on, this method does not send the traces taken above; only the
            // store goes out.
            if (agent.getAgentConfig().isDataExporterEnabled()) {
                DataExporterService.getInstance().sendNonTxnData(metricStore);
                DataExporterService.getInstance().initiateConfigUpdate();
            } else {
                dispatchMetrics(metricStore);
                dispatchSequenceTrace(tracesList);
                JavaAgent.logger.log(Level.INFO, "Metric dispatching completed. Time consumed: {} ms", System.currentTimeMillis() - startTime);
            }
            // Reached only when no step above threw; an exception skips cleaning, the config
            // refresh and the statistics log.
            metricStore.cleanMetricStore();
            agent.getAgentConfig().refreshNow();
            JavaAgent.logger.info(OnDemandTasksHandler.getOnDemandTaskStats());
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "[MetricDataDispatcher] Exception ", th);
        }
    }

    private void dispatchMetrics(MetricStore metricStore) throws IOException {
        long startTime = System.currentTimeMillis();
        // startTime is fixed once here and used both as the end of the payload window and to age
        // contexts marked for delete.
        List<Metric> metricsToDispatch = metricStore.getAllMetrics();
        List<Metric> metricsToDispatchToAllContexts = new ArrayList<Metric>();
        // A failure for one metric is logged and the loop continues. A metric whose context is
        // unknown gets a new unmanaged context created for it.
        for (Metric metric : metricsToDispatch) {
            try {
                String contextName = metric.getMetricName().getContextName();
                if (contextName.equals("all")) {
                    metricsToDispatchToAllContexts.add(metric);
                    continue;
                }
                ContextInfo contextInfo = ContextInfoManager.getInstance().getContextInfoIfPresent(contextName);
                if (contextInfo == null) {
                    contextInfo = ContextInfoManager.getInstance().createContextInfoIfNotExists(contextName, null, AgentState.UNMANAGED.toString(), new Properties());
                }
                contextInfo.addContextMetric(metric);
            } catch (Throwable th) {
                JavaAgent.logger.warn("Exception while preparing metric dispatch. " + th.getMessage());
            }
        }
        for (ContextInfo contextInfo : ContextInfoManager.getInstance().getAllContexts()) {
            // If connecting fails and caching is off, the context's pending data is fetched and
            // the result discarded. With caching on, the send is still attempted so that the
            // failure path can cache it.
            if (contextInfo.isRegistered() == false) {
                try {
                    agentService.connect(contextInfo);
                } catch (Throwable th) {
                    JavaAgent.logger.warn("'" + contextInfo.getContextName() + "' Context registration failed. Exception: " + th.getMessage());
                    if (!agent.getAgentConfig().isDataCachingEnabled()) {
                        contextInfo.getDataToDispatch();
                        continue;
                    }
                }
            }
            List metrics = contextInfo.getDataToDispatch();
            // The shared "all" metrics are appended to each context's list, so they are sent once
            // per context.
            metrics.addAll(metricsToDispatchToAllContexts);
            Object data = null;
            try {
                if (contextInfo.getInstanceState() == AgentState.MARKED_FOR_DELETE) {
                    // Send less often the longer the context has been marked for delete
                    long duration = (startTime - contextInfo.agentMarkedForDeleteTime) / 60000;
                    if ((duration >= 10 && duration < 30 && (duration % 2) != 0) || (duration >= 30 && duration < 60 && (duration % 5) != 0) || (duration >= 60 && duration < 360 && (duration % 15) != 0) || (duration >= 360 && (duration % 60) != 0)) {
                        continue;
                    }
                }

                // The exporter path sends the raw metric list and skips the payload wrapper, the
                // RUM key marking and the lastDispatched update.
                if (JavaAgent.getInstance().getAgentConfig().isDataExporterEnabled()) {
                    DataExporterService.getInstance().sendData(contextInfo, "data", metrics);
                    continue;
                }
                // Payload is [previous successful dispatch time, this cycle's start, metrics], with
                // {"rum.app.keys": [...]} fourth while the context has RUM app keys not yet pushed.
                List<String> rumAppKeys = contextInfo.getRumAppKeys();
                data = rumAppKeys.isEmpty() ? Arrays.asList(lastDispatched, startTime, metrics)
                        : Arrays.asList(lastDispatched, startTime, metrics, Collections.singletonMap(AgentServiceConstants.RUM_APPKEY, rumAppKeys));
                if (agent.getAgentConfig().isTestByWritingDataEnabled()) {
                    try {
                        FileUtil.writeTestData(data, "data");
                    } catch (Exception e) {
                        JavaAgent.logger.warn("Failed to write metric data to file for testing. Exception: ", e);
                    }
                }
                agentService.sendDataToServer(contextInfo, "data", data);
                // Keys are marked only after a successful send, so they go out with every payload
                // until one send succeeds.
                contextInfo.markPushedRumAppKeys(rumAppKeys);
                lastDispatched = startTime;
                JavaAgent.logger.info(metrics.size() + " metric(s) dispatched for context '" + contextInfo.getContextName() + "'. Context currently enabled:" + contextInfo.isActive());
            } catch (Throwable th) {
                JavaAgent.logger.log(Level.WARN, "Metrics dispatch of size {} failed for context \"{}\". Exception: {} Last successful dispatch time: {}", metrics.size(), contextInfo.getContextName(), th.getMessage(), lastDispatched);
                // Failures are cached only when caching is on, the list is non-empty and the
                // exception is not named ParsingException. data is still null if the failure came
                // before the payload was built.
                if (agent.getAgentConfig().isDataCachingEnabled() && metrics.size() > 0 && (!th.getClass().getSimpleName().equals("ParsingException"))) {
                    DataCacher.getInstance().writeDatatoFile(contextInfo, "data", data, null);
                }
            }
        }
    }

    @SuppressWarnings({ "rawtypes" })
    private void dispatchSequenceTrace(List traceList) throws IOException {
        for (Object trace : traceList) {
            // Unlike metrics, traces for an unknown context are dropped instead of creating a new
            // context.
            ContextInfo contextInfo = ContextInfoManager.getInstance().getContextInfoIfPresent(((SequenceTrace) trace).getContextName());
            if (contextInfo != null) {
                contextInfo.addContextMetric(trace);
            }
        }
        for (ContextInfo contextInfo : ContextInfoManager.getInstance().getAllContexts()) {
            // Each context whose pending list is non-empty sends one payload stamped [now, now,
            // traces].
            traceList = contextInfo.getDataToDispatch();
            if (traceList.size() > 0) {
                try {
                    long now = System.currentTimeMillis();
                    traceList = Arrays.asList(now, now, traceList);
                    if (agent.getAgentConfig().isTestByWritingDataEnabled()) {
                        try {
                            FileUtil.writeTestData(traceList, "trace");
                        } catch (Exception e) {
                            JavaAgent.logger.warn("Failed to write transaction trace data to file for testing. Exception: ", e);
                        }
                    }
                    agentService.sendDataToServer(contextInfo, "trace", traceList);

                } catch (Throwable th) {
                    JavaAgent.logger.log(Level.WARN, "The transaction trace of size {} failed for context \"{}\". Exception: {} Last successful dispatch time: {}", traceList.size(), contextInfo.getContextName(), th.getMessage(), lastDispatched);
                    // Same caching rule as for metrics, written under the trace label.
                    if (agent.getAgentConfig().isDataCachingEnabled() && traceList.size() > 0 && !th.getClass().getSimpleName().equals("ParsingException")) {
                        DataCacher.getInstance().writeDatatoFile(contextInfo, "trace", traceList, null);
                    }
                }
            }
        }
    }
}
