package com.calvodex.apminsight.agent.jvm.monitor;

import com.calvodex.apminsight.agent.metrics.GlobalMetrics;
import com.calvodex.apminsight.agent.metrics.JvmMetric;
import com.calvodex.apminsight.agent.metrics.MetricName;
import com.calvodex.apminsight.agent.metrics.ThreadMetric;
import com.calvodex.apminsight.agent.metrics.VirtualMachineMetric;
import com.calvodex.apminsight.agent.metrics.store.MetricStoreController;

/**
 * Polls the JVM and thread figures and records them into the JVM metric of the current store.
 */
public class JvmMonitor {

    private static final JvmMonitor INSTANCE = new JvmMonitor();

    /**
     * Kept across polls: it measures CPU time as the growth since the previous poll.
     */
    private final ThreadMetricsCollector threadMetricsCollector = new ThreadMetricsCollector();
    private VirtualMachineMetric vmMetric;
    private ThreadMetric threadMetric;

    public static JvmMonitor getInstance() {
        return INSTANCE;
    }

    public synchronized void startPolling() {
        vmMetric = new VirtualMachineMetric();
        threadMetric = threadMetricsCollector.startDataCollection();
        MetricName jvmName = GlobalMetrics.I_JVM.getMetricName();
        JvmMetric jvmMetric = (JvmMetric) MetricStoreController.getMetricStore().getMetric(jvmName.getContextName(), jvmName.getNameSpace(), jvmName.getName(), GlobalMetrics.I_JVM.getMetricType(), true).getMetricData();
        jvmMetric.recordData(vmMetric, threadMetric);
    }

    public VirtualMachineMetric getVmMetric() {
        return vmMetric;
    }

    public ThreadMetric getThreadMetric() {
        return threadMetric;
    }
}
