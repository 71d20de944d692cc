/*
 * Gathers JVM, memory, thread and class-loading figures from the platform management beans, plus
 * the count of instrumented classes, into an ordered map. It logs that map at INFO through a
 * printer titled "Diagnostics". It then logs the agent configuration's statistics through the
 * global printer to the same logger. Nothing is kept between calls, so each call reads fresh
 * values.
 */
package com.calvodex.apminsight.agent.troubleshoot;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.ClassTransformer;
import com.calvodex.apminsight.agent.statistics.StatisticsPrinter;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Logs plain diagnostics for troubleshooting: the JVM, the threads, the instrumented class count
 * and the agent's statistics with the settings in force.
 */
public class DiagnosticInfoCollector {

    public void collectInfo() {
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        // Insertion order is kept, so the entries are logged in the order they are put below.
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("jvm", runtime.getVmName() + ' ' + runtime.getVmVersion() + " (" + runtime.getVmVendor() + ')');
        info.put("java.version", System.getProperty("java.version"));
        // Uptime is in milliseconds, and integer division truncates it to whole minutes; for
        // example, 179999 ms gives 2.
        info.put("uptime.minutes", runtime.getUptime() / 60000);
        info.put("jvm.arguments", runtime.getInputArguments());
        info.put("heap", memory.getHeapMemoryUsage());
        info.put("non.heap", memory.getNonHeapMemoryUsage());
        // The bean returns null rather than an empty array when no thread is deadlocked, hence the
        // null check that reports 0.
        long[] deadlocked = threads.findDeadlockedThreads();
        info.put("threads", "live " + threads.getThreadCount() + ", daemon " + threads.getDaemonThreadCount() + ", peak " + threads.getPeakThreadCount() + ", deadlocked " + (deadlocked == null ? 0 : deadlocked.length));
        info.put("classes.loaded", ManagementFactory.getClassLoadingMXBean().getLoadedClassCount());
        info.put("classes.instrumented", ClassTransformer.getNumberClzInstrumented());
        new StatisticsPrinter("Diagnostics").print(JavaAgent.logger, Level.INFO, info);
        // This runs after the diagnostics print, so the settings follow them in the log.
        StatisticsPrinter.getGlobalPrinter().print(JavaAgent.logger, Level.INFO, JavaAgent.getInstance().getAgentConfig().printAgentStatistics());
    }
}
