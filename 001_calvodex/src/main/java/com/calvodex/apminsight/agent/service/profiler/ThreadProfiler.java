/*
 * Samples thread stacks over a time window, either on a schedule or on request, then uploads an
 * on-demand result and feeds marked classes to auto-instrumentation. runTask asks getGoAheadSignal
 * for permission. startProfiler then sets limits and claims shared state in initializeProfiler,
 * starts one ThreadSamplingServiceV2 thread per sample writing into one ProfilerDatav2, sleeps
 * between samples, and finally sends and cleans up. Three static fields record which profiler
 * holds the slot. An on-demand request can abort a running scheduled profiler through stopProfiler
 * and abortTask, but a new request is refused while an on-demand run holds the slot. resetProfiler
 * releases the slot when a run finishes, fails or is interrupted.
 */
package com.calvodex.apminsight.agent.service.profiler;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.art.ThreadProfilerInfo;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.dataexporter.DataExporterService;
import com.calvodex.apminsight.agent.instrumentation.InterceptorDefinitionFactory;
import com.calvodex.apminsight.agent.logging.AgentLogger;
import com.calvodex.apminsight.agent.ondemand.OnDemandTask;
import com.calvodex.apminsight.agent.service.AgentServiceConstants;
import com.calvodex.apminsight.agent.thread.WorkerThreadFactory;
import com.calvodex.org.apache.logging.log4j.Level;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ThreadProfiler extends OnDemandTask {

    /**
     * Durations and intervals are in seconds. numberOfThreads is passed straight to each sampler:
     * 50 for scheduled runs and -1 for on-demand ones.
     */
    private int samplingInterval, profilingDuration, numberOfThreads;
    private Thread profilingThread;
    private ProfilerDatav2 profilerData;
    private JavaAgentConfig agentConfig;
    /**
     * Set by abortTask or by an InterruptedException, and read by the sampling loop and by
     * waitBeforeSample to stop early.
     */
    private boolean isInterrupted = false;
    /**
     * Fixed at construction; resetProfiler compares it with the static running type before it
     * releases the shared flags.
     */
    private final ProfilerType incomingProfilerType;

    //for type of current running profiler actively sampling threads
    private static ProfilerType currentlyRunningProfilerType;

    //for object of current running profiler
    private static ThreadProfiler currentRunningProfiler;

    //for checking if any profiler is active
    private static boolean isProfilerActive;

    private AgentLogger logger;
    private int topNThreads;
    private ContextInfo contextInfo;

    //for executing transaction profiling service
    private ScheduledExecutorService executorService;
    /**
     * Created only for on-demand runs, and it shares profilerData with the samplers.
     */
    private TransactionProfilerService txnProfilerService;

    /**
     * A send is tried up to three times with a 30 second pause after each failure, including the
     * last, so a send that fails every time costs about 90 seconds of sleep.
     */
    private static final int MAX_RETRIES = 3;
    private static final int RETRY_WAIT_TIME = 30;   //in seconds

    //enum for profiler source type
    protected enum ProfilerType {
        ON_DEMAND, SCHEDULED;
    }

    /**
     * Both constructors hand this name and weightage to OnDemandTask.
     */
    private static String taskName = "thread-profiler";
    private static TaskWeightage weightage = TaskWeightage.HEAVY;

    //Task sheduled constructor
    public ThreadProfiler() {
        super(taskName, weightage);
        init();
        // Scheduled runs take their duration and interval from the config later, in
        // initializeProfiler, so only the thread counts are set here.
        incomingProfilerType = ThreadProfiler.ProfilerType.SCHEDULED;
        numberOfThreads = 50;
        topNThreads = 20;
    }

    // Task on-demand constructor
    public ThreadProfiler(ContextInfo contextInfo, int profilingDuration, int samplingInterval, int topN) {
        super(taskName, weightage);
        init();
        this.profilingDuration = profilingDuration;
        this.samplingInterval = samplingInterval;
        // Only negative values fall back to 20; a value of 0 is kept.
        this.topNThreads = topN < 0 ? 20 : topN;
        incomingProfilerType = ProfilerType.ON_DEMAND;
        this.numberOfThreads = -1;
        this.contextInfo = contextInfo;
    }

    private void init() {
        agentConfig = JavaAgent.getInstance().getAgentConfig();
        // Both constructors call this first, so agentConfig and logger are set before runTask
        // runs.
        logger = agentConfig.getLogger();
    }

    @Override
    public void runTask() {
        // The enable flag gates only scheduled runs, while any run is skipped when the default
        // context is inactive.
        if ((incomingProfilerType == ProfilerType.SCHEDULED && !agentConfig.isThreadProfilingEnabled()) || !ContextInfoManager.getInstance().getDefaultContextInfo().isActive()) {
            return;
        }
        logger.info("Incoming thread profiler type: " + incomingProfilerType + " awating go ahead signal");
        boolean signal = getGoAheadSignal();
        if (signal) {
            startProfiler();
        }
    }
    
    //Check for go ahead signal to start profiler: false if an on demand profiler is running or a scheduled one is incoming while another runs,
    //an incoming on demand profiler stops the running scheduled one
    private boolean getGoAheadSignal() {
        if (isProfilerActive) {
            if (currentlyRunningProfilerType == ProfilerType.ON_DEMAND) {
                logger.info("[ThreadProfiler] ON_DEMAND profiling in progress, cannot start another profiler task");
                return false;
            }
            // stopProfiler aborts the scheduled run, which clears the static flags so that this
            // profiler can claim them; an incoming scheduled request gets false.
            return incomingProfilerType == ProfilerType.ON_DEMAND ? currentRunningProfiler.stopProfiler() : false;
        }
        return true;
    }
    
    //Setting minimum sampling interval based on profiling duration
    private void initializeProfiler() {
        // Read at run time, so a config change made between queuing and running is picked up.
        if (incomingProfilerType == ProfilerType.SCHEDULED) {
            profilingDuration = agentConfig.getThreadProfilingDuration();
            samplingInterval = agentConfig.getThreadSamplingInterval();
        }
        // Durations under two minutes are raised to 120 seconds before the interval is chosen.
        if (profilingDuration < 120) {
            profilingDuration = 120;
            logger.info("Thread profiling duration set too low. Resetting to 120 seconds");
        }

        // Integer division gives a band. Under 600 s the interval is at least 60 s, from 600 to
        // 1199 s at least 120 s, and from 1200 s at least 180 s. For example, 900 s with a 30 s
        // interval falls in band 1, and the interval becomes 120 s.
        switch (profilingDuration / 600) {
            case 0:
                if (samplingInterval < 60)
                    samplingInterval = 60;
                break;
            case 1:
                if (samplingInterval < 120)
                    samplingInterval = 120;
                break;
            default:
                if (samplingInterval < 180)
                    samplingInterval = 180;
        }
        // Claims the static slot that later go-ahead checks look at.
        currentlyRunningProfilerType = incomingProfilerType;
        currentRunningProfiler = this;
        isProfilerActive = true;
        Thread.currentThread().setName("apminsight-" + currentlyRunningProfilerType.toString() + "-profiler");
        // Kept so that abortTask, running on another thread, can interrupt the sleeps and the join
        // in the sampling loop.
        profilingThread = Thread.currentThread();
        profilerData = new ProfilerDatav2(agentConfig.getProfilingStacktraceDepth(), topNThreads);

        if (currentlyRunningProfilerType == ProfilerType.ON_DEMAND) {
            // On-demand only: the transaction service runs every 2 seconds with no initial delay
            // on its own thread and writes into the same profilerData.
            executorService = Executors.newSingleThreadScheduledExecutor(WorkerThreadFactory.getInstance());
            //Starting TransactionProfilerService
            txnProfilerService = new TransactionProfilerService(profilerData);
            executorService.scheduleWithFixedDelay(txnProfilerService, 0, 2, TimeUnit.SECONDS);
        }
    }
    
    //Initilaize profiler data and start its sampling on new thread and 
    //Start auto instrumentation based on the data
    //In case of on demand profiling, send profiled data to server
    private void startProfiler() {
    	ThreadSamplingServiceV2 sampler;
        int numberOfSamples;
        Thread samplingThread;
        try {
            initializeProfiler();
            logger.info(incomingProfilerType.toString() + " Thread Profiling has started. Profiling Duration: "+(profilingDuration/60)+" minutes Sampling intervals: "+(samplingInterval/60)+" minutes");
            // Both operands are ints, so the division already truncates. The added one makes the
            // pre-decrementing loop run quotient plus one times; for example, 600 s at 60 s gives
            // 10, then 11 samples counting 10 down to 0.
            numberOfSamples = (int) Math.floor(profilingDuration / samplingInterval);
            numberOfSamples++;
            while (--numberOfSamples > -1 && !isInterrupted) {
                try {
                    // On-demand runs keep dumps for even countdown values while space lasts. With
                    // 11 samples those are values 10, 8, 6, 4, 2 and 0, so at most six dumps.
                    boolean saveThisDump = currentlyRunningProfilerType == ProfilerType.ON_DEMAND && ((numberOfSamples % 2) == 0) && profilerData.isDumpSpaceAvailable();
                    sampler = new ThreadSamplingServiceV2(profilerData, numberOfThreads, topNThreads, saveThisDump);
                    // Each sample runs on its own new thread, and this loop does not wait for it
                    // except for the final one.
                    samplingThread = WorkerThreadFactory.getInstance().newThread(sampler, "thread-sampler");
                    samplingThread.start();
                    if (numberOfSamples <= 0) {
                        // The last sampler is joined so that its data is in profilerData before
                        // anything is written or sent.
                        samplingThread.join();
                        continue;
                    }
                    // Returns false once abortTask has set isInterrupted, which ends the loop.
                    boolean pollNextSample = waitBeforeSample(samplingInterval);
                    if (!pollNextSample) {
                        break;
                    }
                } catch (InterruptedException ie) {
                    // An interruption during the join or the sleep stops the loop through the
                    // isInterrupted check.
                    isInterrupted = true;
                } catch (Throwable th) {
                    // Other errors skip only the rest of this sample; if the error came before the
                    // wait, the next sample starts at once.
                    logger.log(Level.WARN, "Error occurred during thread sampling. Exception: " + th.getMessage());
                }
            }
            // An interrupted run sends nothing, and the finally block below still calls
            // resetProfiler again.
            if (isInterrupted) {
                resetProfiler();
                logger.info(incomingProfilerType.toString() + " Thread Profiling interrupted. Profiling stopped and reset.");
                return;
            }
            // Stops the transaction service so it no longer writes while the results are read.
            if (null != executorService)
                executorService.shutdownNow();
            logger.info(incomingProfilerType.toString() + " Thread Profiling has completed.");

            if (profilerData.isEmpty() == false) {
                if (currentlyRunningProfilerType == ProfilerType.ON_DEMAND) {
                    File pTree = null;
                    try {
                        // Written under a fixed name in the instance directory, so each on-demand
                        // run overwrites the previous file.
                        pTree = new File(JavaAgent.getInstance().getAgentConfig().getInstanceDir(), "profilerData.txt");
                        FileWriter writer = new FileWriter(pTree);
                        profilerData.writeJSONString(writer);
                        writer.close();

                        // The upload map holds the tree under pTree, then the saved dumps under
                        // dump1, dump2 and so on, in iterator order.
                        Map<String, File> allData = new HashMap<>();
                        allData.put("pTree", pTree);
                        Iterator<File> iterator = profilerData.getSavedDumps().iterator();
                        int i = 1;
                        while (iterator.hasNext()) {
                            allData.put("dump" + i, iterator.next());
                            i++;
                        }

                        for (int attempt = 0; attempt < MAX_RETRIES; attempt++) {
                            try {
                                // With the data exporter, the in-memory profile goes out under the
                                // constructor's contextInfo and the files are not used. Otherwise
                                // the files are uploaded under the default context.
                                if (JavaAgent.getInstance().agentConfig.isDataExporterEnabled()) {
                                    ThreadProfilerInfo threadProfilerInfo = new ThreadProfilerInfo(profilerData);
                                    DataExporterService.getInstance().sendData(contextInfo, AgentServiceConstants.THREAD_PROFILER_V2, threadProfilerInfo);
                                } else {
                                    JavaAgent.getInstance().getAgentService().sendMultipleFilesToServer(ContextInfoManager.getInstance().getDefaultContextInfo(), AgentServiceConstants.THREAD_PROFILER_V2, allData);
                                }
                                logger.log(Level.INFO, currentlyRunningProfilerType + " Thread profiler data sent to server successfully.");
                                // Success leaves the retry loop; after three failures the loop
                                // ends with only warnings logged.
                                break;
                            }catch (Throwable th){
                                logger.warn("Profiler Data communication failed. ",th);
                                logger.warn("Retrying.. {}/{} after {} seconds",attempt+1,MAX_RETRIES,RETRY_WAIT_TIME);
                                try{
                                    // An interrupt during the pause is swallowed, and the next
                                    // attempt follows at once.
                                    Thread.sleep(RETRY_WAIT_TIME * 1000L);
                                }catch (InterruptedException ie){
                                    //ignore
                                }
                            }
                        }
                    } catch (Throwable th) {
                        logger.log(Level.WARN, "Unable to send profiler data to server, error occurred. " + th.getMessage(), th);
                    } finally {
                        // The files are deleted whether or not any attempt succeeded.
                        if (null != pTree) {
                            pTree.delete();
                        }
                        for (File dump : profilerData.getSavedDumps()) {
                            dump.delete();
                        }
                        logger.info("Removed all local dumps/files after sending them to our servers.");
                    }
                }
                logger.debug(incomingProfilerType + " Profiler Total Call count: " + profilerData.getTotalCallCount());

                // Auto-instrumentation applies to scheduled and on-demand runs alike, but only
                // when the dispatcher is known.
                if (JavaAgent.getInstance().agentConfig.isKnownDispatcher) {
                    Map<String, String> markedForInstrumentation = profilerData.getMarkedClassesForInstrumentation();

                    if (!markedForInstrumentation.isEmpty()) {
                        logger.info("Profiled and marked methods to be (re)transformed: " + markedForInstrumentation);
                        InterceptorDefinitionFactory.getInstance().sanitizeInterceptorDefinitions(markedForInstrumentation, false);
                    }
                } else {
                    logger.info("UNKNOWN app server, skipping auto-instrumentation to maintain monitoring integrity.");
                }
            } else {
                logger.info("Profiler data is empty, no transactions happened during sampling. Sampling Interval: " + samplingInterval + "seconds");
            }
        } catch (Throwable th) {
            logger.log(Level.WARN, "Error occurred in thread profiler task " + incomingProfilerType.toString(), th);
        } finally {
            // Runs on every exit, including errors and the interrupted return above.
            resetProfiler();
        }
    }

    // Returns false when interrupted
    private boolean waitBeforeSample(int samplingInterval) throws InterruptedException {
        // Rounds up to whole minutes and sleeps one minute at a time. A 90 s interval therefore
        // waits 120 s, so samples are never closer together than the interval.
        int minutesToWait = (int) Math.ceil(samplingInterval / 60.0);
        while (minutesToWait > 0) {
            Thread.sleep(60 * 1000L);   //Sleep exception handled in startProfiler method.
            // This check ends the wait when the flag is already set at the end of a minute.
            if (isInterrupted) {
                return false;
            }
            minutesToWait--;
        }
        return true;
    }
    
    //Check current running profiler is schedled and interrupt profiler thread
    public boolean stopProfiler() {
        try {
            if (currentlyRunningProfilerType == ProfilerType.ON_DEMAND) {
                logger.warn("On-Demand profiling in progress, cannot stop the profiling.");
                return false;
            }
            abortTask();
            return true;
        } catch (Throwable th) {
            logger.log(Level.WARN, "Error in stopping thread profiler. Exception: " + th.getMessage(), th);
        }
        return false;
    }
    
    //Interrupt current profiler
    @Override
    public boolean abortTask() {
        try {
            if (isProfilerActive) {
                logger.info(currentlyRunningProfilerType + " profiler is running, force stopping it");
                // Wakes the profiling thread from its sleep or join; that thread then leaves the
                // loop and resets.
                profilingThread.interrupt();
                isInterrupted = true;

                isProfilerActive = false;
                currentRunningProfiler = null;
                if (null != executorService)
                    executorService.shutdownNow();
                if (null != profilerData) {
                    for (File pdump : profilerData.getSavedDumps()) {
                        pdump.delete();
                    }
                }
                logger.info(currentlyRunningProfilerType + " Thread profiler has been force stopped successfully.");
                // The type is cleared only after logging, so the message above still names it.
                currentlyRunningProfilerType = null;
                return true;
            }
            return true;
        } catch (Throwable th) {
            logger.log(Level.WARN, "Unable to force stop thread profiler.", th);
        }
        return false;
    }

    /**
     * Static accessors let other code check the shared slot without holding a profiler instance.
     */
    public static boolean isProfilerActive(){
        return isProfilerActive;
    }

    public static ProfilerType getCurrentProfilerType(){
        return currentlyRunningProfilerType;
    }

    /**
     * Called on both normal and interrupted exits, so it checks for a null executor and a null
     * service.
     */
    private void resetProfiler(){
        if(null != executorService)
            executorService.shutdownNow();
        // If an aborted scheduled run resets after an on-demand run has claimed the slot, the
        // types differ and the on-demand run's flags stay in place.
        if(incomingProfilerType==currentlyRunningProfilerType){
            currentlyRunningProfilerType=null;
            isProfilerActive=false;
        }
        currentRunningProfiler=null;
        isInterrupted=false;
        profilingThread=null;
        profilerData =null;
        if(null!=txnProfilerService){
            txnProfilerService.reset();
            txnProfilerService=null;
        }
    }	
}
