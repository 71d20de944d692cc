/*
 * Dumps all threads to a temporary text file and sends it. When the data exporter is enabled the
 * file goes out as ThreadDumpInfo; otherwise it goes as an IT-automation action response. Failures
 * are logged. Only on the non-exporter path is a failure response, carrying the exception message,
 * sent back. The file is removed in finally unless saveDump is set.
 */
package com.calvodex.apminsight.agent.threads;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.art.ThreadDumpInfo;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.dataexporter.DataExporterService;
import com.calvodex.apminsight.agent.jvm.monitor.ThreadMxBeanUtil;
import com.calvodex.apminsight.agent.ondemand.OnDemandTask;
import com.calvodex.apminsight.agent.service.AgentServiceConstants;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.LockInfo;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes thread dumps in the usual text form. Run as an on-demand task, it dumps every thread and
 * answers the collector's action with the file. With saveDump the file is kept for its caller
 * (the thread profiler); otherwise it is deleted once sent.
 */
public class ThreadDumpService extends OnDemandTask {

    private final ContextInfo contextInfo;
    private final boolean saveDump;
    private final String actionId;

    public ThreadDumpService(ContextInfo contextInfo, boolean saveDump, String actionId) {
        super("thread-dump", TaskWeightage.LITE);
        this.contextInfo = contextInfo;
        this.saveDump = saveDump;
        this.actionId = actionId;
    }

    @Override
    public void runTask() {
        // Declared outside the try so that finally can delete whatever file was created. It stays
        // null if dumpToFile threw.
        File dumpFile = null;
        // Read once up front, so the send path and the failure path follow the same setting.
        boolean isExporter = JavaAgent.getInstance().getAgentConfig().isDataExporterEnabled();
        try {
            dumpFile = dumpToFile(ThreadMxBeanUtil.dumpAllThreads(true));
            if (isExporter) {
                DataExporterService.getInstance().sendData(contextInfo, AgentServiceConstants.THREAD_DUMP, new ThreadDumpInfo(contextInfo, actionId, dumpFile));
            } else {
                JavaAgent.getInstance().getAgentService().sendITAutomationActionResponse(contextInfo, AgentServiceConstants.THREAD_DUMP, actionId, dumpFile);
            }
            JavaAgent.logger.info("Thread dump sent. Action ID: {}", actionId);
        } catch (Throwable th) {
            JavaAgent.logger.warn("Unable to generate or send thread dump. Action ID: " + actionId, th);
            if (!isExporter) {
                sendFailure(th);
            }
        } finally {
            // With saveDump set, the file is kept even when sending failed.
            if (dumpFile != null && !saveDump) {
                dumpFile.delete();
            }
        }
    }

    private void sendFailure(Throwable cause) {
        try {
            Map<String, Object> failure = new HashMap<>();
            failure.put(AgentServiceConstants.IS_SUCCESSFUL, false);
            // String.valueOf turns a null message into the text "null", so the reason entry is
            // never null.
            failure.put(AgentServiceConstants.REASON, String.valueOf(cause.getMessage()));
            JavaAgent.getInstance().getAgentService().sendITAutomationActionResponse(contextInfo, AgentServiceConstants.THREAD_DUMP, actionId, failure);
        } catch (Throwable th) {
            JavaAgent.logger.warn("Unable to send thread dump failure. Exception: {}", th.getMessage());
        }
    }

    /**
     * A dump has nothing to stop once started.
     */
    @Override
    public boolean abortTask() {
        return false;
    }

    /**
     * Writes every thread with its whole stack, the monitors it holds at each frame and its locked
     * synchronizers, into a new file in the instance directory (the temp directory before there
     * is one).
     */
    public File dumpToFile(ThreadInfo[] threads) throws IOException {
        File dir = JavaAgent.getInstance().getAgentConfig().getInstanceDir();
        // createTempFile inserts a unique part between prefix and suffix, so concurrent dumps get
        // separate files. A null directory selects the system temp directory.
        File dumpFile = File.createTempFile("threaddump_", ".txt", dir != null && dir.isDirectory() ? dir : null);
        // try-with-resources closes the writer, flushing all text, before the file is returned.
        try (PrintWriter writer = new PrintWriter(dumpFile, "UTF-8")) {
            writer.println("Full thread dump " + System.getProperty("java.vm.name") + " (" + System.getProperty("java.vm.version") + ") at " + new java.util.Date());
            for (ThreadInfo info : threads) {
                // Null entries are skipped rather than failing the whole dump.
                if (info == null) {
                    continue;
                }
                writer.println();
                // Gives a header such as "\"main\" Id=1 RUNNABLE". " on <lock>" and " owned by
                // \"<name>\" Id=<id>" are added only when those values are present.
                writer.println('"' + info.getThreadName() + "\" Id=" + info.getThreadId() + ' ' + info.getThreadState()
                        + (info.getLockName() != null ? " on " + info.getLockName() : "")
                        + (info.getLockOwnerName() != null ? " owned by \"" + info.getLockOwnerName() + "\" Id=" + info.getLockOwnerId() : ""));
                StackTraceElement[] stack = info.getStackTrace();
                for (int i = 0; i < stack.length; i++) {
                    writer.println("\tat " + stack[i]);
                    // The awaited lock is printed only under the top frame. BLOCKED reads "blocked
                    // on"; every other state reads "waiting on".
                    if (i == 0 && info.getLockInfo() != null) {
                        writer.println("\t-  " + (info.getThreadState() == Thread.State.BLOCKED ? "blocked on " : "waiting on ") + info.getLockInfo());
                    }
                    for (MonitorInfo monitor : info.getLockedMonitors()) {
                        // The locked stack depth is the index of the frame that took the monitor,
                        // so each monitor prints under that frame. For example, depth 2 prints
                        // after the third "at" line.
                        if (monitor.getLockedStackDepth() == i) {
                            writer.println("\t-  locked " + monitor);
                        }
                    }
                }
                LockInfo[] synchronizers = info.getLockedSynchronizers();
                if (synchronizers.length > 0) {
                    // The leading newline adds a blank line before the block. Locked synchronizers
                    // are not tied to a frame, so they are listed after the whole stack.
                    writer.println("\n\tLocked synchronizers: count = " + synchronizers.length);
                    for (LockInfo lock : synchronizers) {
                        writer.println("\t- " + lock);
                    }
                }
            }
        }
        return dumpFile;
    }
}
