/*
 * Runs the agent's periodic chores, one pass per call, and a static counter decides which chores
 * are due on each pass. JVM metric polling runs every Nth pass, where N comes from the JVM polling
 * interval, together with an optional smart-sampling threshold check, JMX extension processing and
 * dependency sending. Trace profile clearing, diagnostics, stack trace analysis and thread
 * profiling each run on their own multiples of the counter. The counter advances only at the end
 * of run, so every check in one pass sees the same value, and it wraps back to zero after 1440.
 */
package com.calvodex.apminsight.agent.service;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.asm.JarCollector;
import com.calvodex.apminsight.agent.autobgtxn.StackTraceAnalyser;
import com.calvodex.apminsight.agent.autobgtxn.StackTraceStore;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.instrumentation.InterceptorDefinitionFactory;
import com.calvodex.apminsight.agent.jvm.monitor.JvmMonitor;
import com.calvodex.apminsight.agent.ondemand.OnDemandTasksHandler;
import com.calvodex.apminsight.agent.sequence.process.SequenceProcessor;
import com.calvodex.apminsight.agent.service.profiler.ThreadProfiler;
import com.calvodex.apminsight.agent.smart.SmartSampler;
import com.calvodex.apminsight.agent.troubleshoot.DiagnosticInfoCollector;
import com.calvodex.org.apache.logging.log4j.Level;

public class ScheduledTasksHandler implements Runnable {
    /**
     * Static, so every instance shares one counter; it runs from 0 to 1440, which fits in a short.
     */
    private static short cycleCount = 0;
    /**
     * Read once at construction and reused by every pass.
     */
    private JavaAgentConfig agentConfig = JavaAgent.getInstance().getAgentConfig();

    @Override
    public void run() {

        // The JVM polling interval is in seconds, kept at least 60 by JavaAgentConfig. For
        // example, 300 gives a divisor of 5, so polling happens on every fifth run.
        if (cycleCount % (agentConfig.getJvmPollingInterval() / 60) == 0) {
            // A failure here is logged and skips the rest of this block for the pass, but the
            // later chores still run.
            try {
                JvmMonitor jvm = JvmMonitor.getInstance();

                jvm.startPolling();

                if(agentConfig.isSmartSamplingEnabled()){
                    // This has its own try block, so a failing threshold check is logged and the
                    // JMX and dependency steps below still run.
                    try {
                        new SmartSampler().check(jvm.getVmMetric().getMemoryUsed(),
                                jvm.getThreadMetric().getcpuUtil(),
                                agentConfig.getSmartSamplerMemoryThreshold(),
                                agentConfig.getSmartSamplerCPUThreshold()
                        );
                    } catch (Exception e) {
                        JavaAgent.logger.log(Level.WARN, "[SmartSampler] Error occurred while checking thresholds. Exception: " + e.getMessage(), e);
                    }
                }

                JmxService.getInstance().processJmxExtensions();

                JarCollector.getInstance().sendDependencies();
            } catch (Exception e) {
                JavaAgent.logger.log(Level.WARN, "[JVMMonitor] Exception in JVM polling. Message: " + e.getMessage(), e);
            }
        }

        //Clearing all profiles in Transaction Sequence
        if (cycleCount % 15 == 0) {
            // Because 0 % 15 == 0, the first pass also clears; after that it clears on passes 15,
            // 30, 45 and so on.
            SequenceProcessor.clearTransactionTraceProfiles();
            agentConfig.clearDropThreshold();
        }

        // These two steps run on every pass, whatever the counter.
        InterceptorDefinitionFactory.getInstance().processOnDemandMethodsForInstrumentation();
        JavaAgent.getInstance().getClassRetransformEngine().retransformEscaped();

        // Cycle 0 matches, so when diagnostics are enabled they are collected on the first pass
        // and then every 360 passes.
        if (cycleCount % 360 == 0 && agentConfig.isDiagnosticLoggingEnabled()) {
            new DiagnosticInfoCollector().collectInfo();
        }
        // initializing stack trace store after cycleCount reaches required limit
        if (cycleCount == 15 && agentConfig.isBgSequenceAutoDiscoveryEnabled() && !StackTraceStore.isStackTraceStoreInitialized) {
            // Only pass 15 can set the flag, and once it is true this condition stays false.
            StackTraceStore.isStackTraceStoreInitialized = true;
        }
        // The cycleCount > 0 test excludes the first pass; the analyser check then runs at passes
        // 30, 60, 120, 180 and so on up to 1440.
        if (cycleCount > 0 && (cycleCount % 60 == 0 || cycleCount == 30) && !StackTraceAnalyser.willAnalyseDroppedTrackers) {
            // check and start periodic analyser thread
            StackTraceStore.checkAndStartPeriodicAnalysis();
        }
        // Scheduled thread profiling, once an hour.
        if (cycleCount % 60 == 0 && agentConfig.isThreadProfilingEnabled()) {
            // Queued with the no-argument constructor, which marks the profiler SCHEDULED; cycle 0
            // matches, so one is also queued on the first pass.
            OnDemandTasksHandler.addTask(new ThreadProfiler());
        }
        resetCycleCount();
    }

    private void resetCycleCount() {
        // Counts 0 to 1440 and then back to 0, so one full round is 1441 passes; both 1440 and the
        // 0 after it satisfy the % 15, % 60 and % 360 checks.
        cycleCount = cycleCount == 1440 ? 0 : (short) (cycleCount + 1);
    }
}
