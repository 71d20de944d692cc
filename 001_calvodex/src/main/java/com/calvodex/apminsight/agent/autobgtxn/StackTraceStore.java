package com.calvodex.apminsight.agent.autobgtxn;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.ClassTransformer;
import com.calvodex.apminsight.agent.thread.WorkerThreadFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Collects stack traces and starts StackTraceAnalyser runs, either from batches of dropped traces
 * or from scheduled snapshots of all threads.
 */
public class StackTraceStore {

    private static List<StackTraceElement[]> stackTracesList = new ArrayList<>();

    public static boolean isStackTraceStoreInitialized=false;

    private static int scheduledAnalysisCount= 1;

    public static int droppedStackAnalysisCount=1;

    /**
     * Adds the stacktraceElements to its list. Stacktracelist contains numerous stack traces which will be later analysed
     * to get common stack traces for analysing.
     * @param ste StacktraceElement array which has to be added to the stack traces list.
     */

    public static void addToStackTracesList(StackTraceElement[] ste){
        stackTracesList.add(ste);
        // Every 20th add hands a batch off, so the 20th, 40th and 60th traces trigger this. The
        // list is cleared whether or not the analyser accepted the batch, so a batch that arrives
        // while the analyser is busy is discarded.
        if (stackTracesList.size()%20==0){
            if (StackTraceAnalyser.canAcceptStackTraces()) {
                // This is set before the thread starts. checkCriteria skips scheduled analysis
                // while it is set.
                StackTraceAnalyser.willAnalyseDroppedTrackers = true;
                // A copy is passed because the list is cleared right after on this thread while
                // the analyser reads its own batch.
                WorkerThreadFactory.getInstance().newThread(new StackTraceAnalyser(new ArrayList<>(stackTracesList)), "dropped-stack-trace-analyzer"+droppedStackAnalysisCount).start();
                droppedStackAnalysisCount++;
            }
            stackTracesList.clear();
        }
    }

    /**
     * Based on criteria, analysis of the stack traces of all current threads will be done
     * to find the suitable trackers for background sequence.
     */
    public static void checkAndStartPeriodicAnalysis(){
        JavaAgent.logger.debug("Checking if scheduled stack trace analysis is needed...");
        if (checkCriteria()) {
            JavaAgent.logger.info("Starting scheduled stack trace analysis. Cycle "+scheduledAnalysisCount);
            List<StackTraceElement[]> allCurrentThreadsSTs = new ArrayList<>();
            // This takes a snapshot of every live thread, one stack array per thread.
            for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                allCurrentThreadsSTs.add(entry.getValue());
            }
            WorkerThreadFactory.getInstance().newThread(new StackTraceAnalyser(new ArrayList<>(allCurrentThreadsSTs)), "scheduled-stack-trace-analyzer-"+scheduledAnalysisCount).start();
            scheduledAnalysisCount++;
        }
    }

    /**
     * @return true -> All basic requirements for scheduled stack trace analysis are met.
     * else -> some requirements were not met. Starting scheduled st analysis is dropped.
     */
    private static boolean checkCriteria(){
        if (!JavaAgent.getInstance().agentConfig.isBgSequenceAutoDiscoveryEnabled()){
            JavaAgent.logger.debug("[Scheduled st analysis] Background sequence auto discovery is disabled. Analysis will not be done.");
            return false;
        }
        if (StackTraceAnalyser.willAnalyseDroppedTrackers){
            JavaAgent.logger.debug("[Scheduled st analysis] Analysis will be done based on dropped trackers.");
            return false;
        }
        // The counter starts at 1, so with a limit of N, cycles 1 through N run.
        if (scheduledAnalysisCount> JavaAgent.getInstance().agentConfig.getMaxBgSequenceAnalysisCount()){
            JavaAgent.logger.info("[Scheduled st analysis] Number of cycles limit reached for scheduled analysis : "+ JavaAgent.getInstance().agentConfig.getMaxBgSequenceAnalysisCount());
            return false;
        }
        if (!StackTraceAnalyser.canAcceptStackTraces()){
            JavaAgent.logger.debug("[Scheduled st analysis] Analysis is already in progress.");
            return false;
        }
        // The threshold is 5% of the loaded classes. For example, with 10,000 loaded classes,
        // analysis stops once 500 are instrumented.
        if(ClassTransformer.getNumberClzInstrumented()>= (float) 5/100 * JavaAgent.getInstance().getInstrumentation().getAllLoadedClasses().length){
            JavaAgent.logger.debug("[Scheduled st analysis] Number of classes instrumented is >= 5% of loaded classes. Analysis will not be done.");
            JavaAgent.logger.debug("Number of classes instrumented = " + ClassTransformer.getNumberClzInstrumented());
            JavaAgent.logger.debug("LoadedClassesCount = " + JavaAgent.getInstance().getInstrumentation().getAllLoadedClasses().length );
            return false;
        }
        return true;
    }
}
