/*
 * Keeps one transaction's method-level trackers per thread as a tree, from the first root tracker
 * until that root closes. Instrumentation hands each new tracker to transformTracker, which either
 * rejects it or links it under the furthest open tracker (tOpen) or after the furthest closed one
 * (tClosed); cleanAndUpdate is called when a tracker ends and either keeps it or unlinks it with
 * dropTracker. listenBlockFlag is shared by sampling, filtering and size limits and decides which
 * later trackers are still accepted. When the root closes, a SequenceHeader holding the tree,
 * counters, errors and custom parameters is queued, and closeSeqSpace discards the thread's
 * instance.
 */
package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.AgentState;
import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.JavaAgentConstants;
import com.calvodex.apminsight.agent.autobgtxn.StackTraceAnalyser;
import com.calvodex.apminsight.agent.autobgtxn.StackTraceStore;
import com.calvodex.apminsight.agent.config.AbstractSequenceConfig;
import com.calvodex.apminsight.agent.config.ApplicationConfig;
import com.calvodex.apminsight.agent.config.KeyTransactionUtil;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.dataexporter.DataExporterService;
import com.calvodex.apminsight.agent.jvm.monitor.ThreadMxBeanUtil;
import com.calvodex.apminsight.agent.metrics.Metric;
import com.calvodex.apminsight.agent.metrics.ResponseTimeMetric;
import com.calvodex.apminsight.agent.metrics.store.MetricStoreController;
import com.calvodex.apminsight.agent.service.profiler.TransactionProfilerService;
import com.calvodex.apminsight.agent.tracing.exception.ErrorRecord;
import com.calvodex.apminsight.agent.tracing.exception.ErrorThrowable;
import com.calvodex.apminsight.agent.tracing.exception.PointcutErrorRecord;
import com.calvodex.apminsight.agent.trackers.AbstractRootTracker;
import com.calvodex.apminsight.agent.trackers.AbstractTracker;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.LoopTracker;
import com.calvodex.apminsight.agent.trackers.RootTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.VoidTracker;
import com.calvodex.apminsight.agent.trackers.db.DatabaseTracker;
import com.calvodex.apminsight.agent.trackers.db.QueryHolder;
import com.calvodex.apminsight.agent.trackers.httpclient.IHttpClientTracker;
import com.calvodex.apminsight.agent.trackers.micronaut.MicronautNettyTracker;
import com.calvodex.apminsight.agent.trackers.netty.ChannelDuplexTracker;
import com.calvodex.apminsight.agent.trackers.netty.NettyServerTracker;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.apache.logging.log4j.Level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

/**
 * <p>
 * This is the Master book which holds all trackers (Method level invocation data) together in the form of a tree structure
 * </p>
 * It's used to preserve the tracker hierarchy and thread specific parameters for a given transcation (Web or Background)
 *
 */

public final class SequenceSpace implements JavaAgentConstants {

    /**
     * One instance per thread; after closeSeqSpace removes it, the next get() builds a fresh
     * instance with a new sentinel root, so every transaction starts with zeroed counters and
     * empty bags.
     */
    public static final ThreadLocal<SequenceSpace> SEQUENCE_BOOK = new ThreadLocal<SequenceSpace>() {
        @Override
        protected SequenceSpace initialValue() {
            return new SequenceSpace();
        }
    };

    private RootTracker tRoot;  // Root tracker for the particular sequence

    private AbstractTracker tOpen; // Furthest Open Tracker

    private AbstractTracker tClosed; // Furthest Closed Tracker

    private int tCount = 0; // To hold the number of traces logged in.

    /**
     * Starts at -1; dropTracker and a sampling pick set 0. Only 2 and 3 are checked here when
     * trackers arrive; at 1 TrackerService and JavaAgentAPIHandler make no more trackers, so the
     * sequence ends with its root alone and is not queued.
     */
    public byte listenBlockFlag = -1; // 1-> discard tracker; 2-> block non-external trackers; 3-> block all trackers;

    public boolean isShowMethodDesc;

    private QueryHolder queryHolder;

    private SequenceType seqType;

    private ContextInfo context;

    private ApplicationConfig appConfig;

    private AbstractSequenceConfig seqConfig;

    private SequenceBag<ErrorRecord> errorRecordBag;

    private Map<String, List<String>> customParams = null;

    private DatabaseTracker recentDelayedSql;

    /**
     * -1 means no CPU reading was taken at the root; otherwise it holds the start reading until
     * the root closes.
     */
    private long seqThreadTotalCpuTime = -1;

    private long seqThreadMemoryAlloc = -1;

    /**
     * Indexed as transformTracker derives it: 0 other trackers, 1 external calls, 2 database
     * trackers.
     */
    private int[] trackersCount = {0, 0, 0};

    private int iteratorTrackerCount = 0;


    /**
     * Taken from the agent's per-namespace setting when present, else from the sequence config;
     * trackers shorter than this are dropped on close.
     */
    private Integer trackerDropThreshold;

    /**
     * Created lazily on the first error-free CallerAsyncRootTracker that closes; null means none,
     * which the background pass rule relies on.
     */
    private List<CallerAsyncRootTracker> asyncTrackerBag;

    /**
     * Set only when the header was accepted by a queue, so closeSeqSpace keeps the error registry
     * entry for the consumer.
     */
    private boolean sequenceQueuedForProcessing = false;

    private boolean bypassSampling;

    /**
     * While non-empty, new and closing trackers go to the top loop tracker instead of the main
     * tree.
     */
    public Stack<LoopTracker> openLoopTracker = new Stack<LoopTracker>();

    /**
     * Holds the received "flow" string and "async" flag set by setRecdOriginValue.
     */
    private Map<String, Object> originValue = new HashMap<String, Object>(2);

    private boolean dtHeaderPresent = false;

    private SequenceSpace() {
        // The sentinel starts as both root and closed tracker; transformTracker reads tClosed ==
        // tRoot as "no real root yet", and the real root is later linked after this sentinel.
        tRoot = createSentinalTracker();
        tClosed = (AbstractTracker) tRoot;
        tOpen = null;
        errorRecordBag = new SequenceBag<ErrorRecord>(20);
    }


    /**
     * tracker transforms here
     */
    public Tracker transformTracker(Tracker tracker) {

        // Void trackers pass through unchanged and never enter the tree or the counters.
        if (tracker == null || (tracker instanceof VoidTracker)) {
            return tracker;
        }

        // If all trackers are closed and a root tracker is introduced.
        if (tClosed == tRoot) {    // If root and closed trackers are pointing at the same location, then it means that the next tracker encountered should be a root tracker

            /**
             * Tracker is NOT a 'Valid'root tracker
             */
            if (!(tracker instanceof RootTracker)) {
                // check whether it comes under stack trace to update the count
                if (StackTraceStore.isStackTraceStoreInitialized && JavaAgent.getInstance().agentConfig.isBgSequenceAutoDiscoveryEnabled() &&  StackTraceAnalyser.canAcceptStackTraces()) {
                    // Outside a transaction the stack is sampled for background auto-discovery,
                    // but only when the store is initialised, discovery is enabled and the
                    // analyser still accepts traces.
                    StackTraceElement stackTrace[] = Thread.currentThread().getStackTrace();
                    StackTraceStore.addToStackTracesList(stackTrace);
                }
                // Removing the thread's instance also drops the sentinel state, so the next
                // tracker on this thread gets a fresh space.
                closeSeqSpace();   // So no point in listening method execution out side a transaction(root). hence closing the sequence Space.
                return null;
            }

            /**
             * Tracker is a 'Valid'root tracker
             */
            // Setting the root tracker of the newly initiated SequenceSpace
            tRoot = (RootTracker) tracker;

            // A bypass the root set while it was made (a synthetic request) is kept.
            bypassSampling |= JavaAgent.getInstance().getAgentConfig().isARTEnabled();
            // To set the current tracker as root tracker and since javaagent supports only one root at a time. No need to worry about the transaction type as it's previously determined
            seqType = tRoot.getSequenceType();
            boolean isWebSeq = seqType == SequenceType.WEB_HTTP;

            // Set the sequence to start listening depending upon the this root tracker as it's the first tracker of the transaction
            context = !isWebSeq ? ContextInfoManager.getInstance().getDefaultContextInfo() : ContextInfoManager.getInstance().createContextInfoIfNotExists(((AbstractRootTracker) tRoot).getContextPath(), null, AgentState.MANAGED.toString(), new Properties());
            // Returns a key-transaction config for this name or null; a null falls back to the
            // context's config below.
            appConfig = KeyTransactionUtil.ifKeyTxnGetConfig(tRoot.getSequenceName());

            if (StringUtils.isEmptyString(JavaAgent.getInstance().agentConfig.getApplicationName())) {
                // With no application name configured nothing is recorded, so the transaction is
                // abandoned before any tracker is attached.
                closeSeqSpace();
                return null;
            }

            if (appConfig == null) {
                appConfig = context.getConfig();
            }
            isShowMethodDesc = appConfig.isShowMethodDesc;

            /**
             * Update capture settings based on context
             */
            seqConfig = isWebSeq ? appConfig.getWebSeqConfig() : appConfig.getBackgroundSeqConfig();
            // Now that appConfig is known, key transactions marked to capture all traces also
            // skip sampling.
            bypassSampling |= JavaAgent.getInstance().getAgentConfig().isARTEnabled() || appConfig.isKeyTxnCaptureAllTraces();

            /**
             * Check whether to start listening or not
             */
            if(!(tracker instanceof ChannelDuplexTracker)){
                // Sampling and filtering are decided once per root; ChannelDuplexTracker roots
                // skip it here, while NettyServerTracker roots re-run it below.
                updateDiscardFlag();
            }

            /**
             * Record sequence stats
             */
            recordSeqThreadTotalCpuTime();
            // Start readings; the closing root subtracts them from the end readings to get
            // per-transaction CPU and allocation.
            recordSeqThreadMemoryAlloc();

            trackerDropThreshold = JavaAgent.getInstance().getAgentConfig().getDropThreshold(tRoot.getSequenceNameSpace());
            trackerDropThreshold = trackerDropThreshold == null ? seqConfig.getTrackerDropTreshold() : trackerDropThreshold;
        }

        /**
         * Transaction is already ongoing ->
         */
        if (tracker instanceof NettyServerTracker) {
            // Runs for every NettyServerTracker, including the root that just fell through from
            // the block above, so a discard result rejects it immediately.
            updateDiscardFlag();

            if (listenBlockFlag == 1) {
                // A rejected root also ends the thread's space, as the other rejections do.
                if (tracker == tRoot) {
                    closeSeqSpace();
                }
                return null;
            }
        }

        // Database is checked first, so an external database tracker counts as 2; e.g. a plain
        // method tracker gives 0 and increments trackersCount[0].
        int type = (tracker instanceof DatabaseTracker ? 2 : (tracker.isExternalTracker() ? 1 : 0));
        // Counted before the block checks, so trackers rejected by flag 2 or 3 still show in the
        // totals.
        trackersCount[type]++;
        if (listenBlockFlag == 3) {
            return null;
        } else if (listenBlockFlag == 2 && type == 0) {
            // Flag 2 still lets external and database trackers in, so tCount can keep rising past
            // the max.
            return null;
        }
        return attachTracker((DefaultTracker) tracker);
    }


    /**
     * This method is used in assigning correct sequence tracker hierarchy so that entry - exit details can be tracked. parameters and exception details can also be transformed.
     */

    private Tracker attachTracker(DefaultTracker tracker) {

        // Registers the thread with the profiler on every attach, and removes it only when a
        // passing root closes.
        TransactionProfilerService.addTxnToProfiler(Thread.currentThread().getId());

    	// tCount is still 0 only while the root itself is being attached, so the error bag is
    	// registered once under the root's trace id; failures are logged and tracking carries on.
    	if(tCount==0 && tRoot!=null) {
    		  try{
    			  ErrorRecordRegistry.getInstance().onRootTrackerIdentified(tRoot.getTraceID(),errorRecordBag);
    		  }catch(Throwable th){
    			  JavaAgent.logger.warn("Exception registering ErrorRecordBag for traceId {}: {}",tRoot.getTraceID(),th.getMessage());
    		  }
    	}
        if (!openLoopTracker.isEmpty()) {
            /**
             * Handle sequence inside sequence
             */
            int type = (tracker instanceof DatabaseTracker ? 2 : (tracker.isExternalTracker() ? 1 : 0));
            // Undoes the increment from transformTracker, since the loop tracker keeps its own
            // children; tCount is also left unchanged.
            trackersCount[type]--;
            openLoopTracker.peek().transformChildTracker(tracker);
        } else {
            AbstractTracker tNext = tracker;  // tracker transformed to a daughter node

            // Links follow one rule: an open node's sibling points back to its previous sibling
            // (which points forward to it) or to its parent (whose child it is); closing clears
            // it, so closed chains run forward and end in null.
            if (tClosed != null) {  // if the latest tracker has been closed

                tNext.sibling = tClosed;   // The recently closed tracker becomes a sibling to the current tracker (NODE)
                tClosed.sibling = tNext;    // The recently closed tracker refers back to the present node as a sibling
                tOpen = tNext;             // tOpen can be set to the current tNext.

                tClosed = null; // Closed is set to null since a new tracker is encountered.

            } else {

                // A tracker already open again, or a child under a leaf tracker, is rejected
                // without changing the tree.
                if (tracker.equals(tOpen) || tOpen.isLeafTracker()) {
                    // tracker is instrumented adaptively
                    return null;
                }
                tOpen.child = tNext; // The current tracker becomes the child of the open tracker
                tNext.sibling = tOpen; // The above mentioned connection is refereed back.
                tOpen = tNext; // The current tracker becomes the furthest open tracker.
                // The tree structure is maintained.

            }
            tCount++;  // Incrementing tracker count after a successful acceptance of a tracker.
        }

        // Runs after every accepted tracker, including ones handed to a loop tracker, so the size
        // limits follow tCount.
        checkAndArrestSequence();
        return tracker;
    }


    /**
     * Release the completed tracker and assigns the newly closed tracker to be the tClosed and close sequence writer if this is the root tracker
     */
    public void cleanAndUpdate(Tracker tracker) {
        if (tracker instanceof VoidTracker) {
            return; // Void Tracker to be dropped.
        }

        // Error-free async caller roots are collected before any other handling, so they are kept
        // even when closed inside a loop or later dropped by threshold.
        if(tracker instanceof CallerAsyncRootTracker && !tracker.isErroneous()) {
            if(asyncTrackerBag == null) {
                asyncTrackerBag = new ArrayList<CallerAsyncRootTracker>(20);
            }
            asyncTrackerBag.add((CallerAsyncRootTracker) tracker);
        }

        if (!openLoopTracker.isEmpty()) {
            if (tracker == tRoot) {
                JavaAgent.logger.debug("Error rootTracker inside loop " + tRoot.getSequenceName() + " " + openLoopTracker.peek());
            }
            // A loop in progress owns every closing tracker; a root arriving here is only logged
            // and the sequence stays open.
            openLoopTracker.peek().cleanAndUpdate((AbstractTracker) tracker);
            return;
        }
        if (tracker instanceof LoopTracker) {
            LoopTracker loopTrk = (LoopTracker) tracker;
            // Untraceable loop and incomplete Micronaut trackers are unlinked whatever their
            // duration or errors.
            if (!loopTrk.isTraceable()) {
                dropTracker((AbstractTracker) tracker);
                return;
            }
        }
        if (tracker instanceof MicronautNettyTracker) {
            MicronautNettyTracker micrTracker = (MicronautNettyTracker) tracker;
            if (!micrTracker.isTrackingComplete()) {
                dropTracker((AbstractTracker) tracker);
                return;

            }
        }

        AbstractTracker t = (AbstractTracker) tracker;

        tracker = null; // From here on the closing tracker is handled through t

        if (t instanceof DatabaseTracker) { // Normalise db trackers.
            // If the leaf below t has t's class, the leaf replaces t in the tree: the node that
            // linked to t (a previous sibling's forward link or the parent's child link) now
            // points to the leaf, which inherits t's back link, and one database tracker is
            // removed from both counts.
            AbstractTracker leafTracker = AbstractTracker.getLeafTracker(t);
            if (leafTracker != t && t.getClass().equals(leafTracker.getClass())) { // Check classes equal because queryExeTracker should compress only with queryPreparationTracker.
                if (t.sibling.sibling == t) {
                    t.sibling.sibling = leafTracker;
                } else {
                    t.sibling.child = leafTracker;
                }
                leafTracker.sibling = t.sibling;
                tCount--;
                trackersCount[2]--;
                t = leafTracker;
            } else {
                // queryextracker -> nested invocations. drop all inner children.
                t.child = null;
            }
        }

        // if this tracker does not satisfy drop threshold, ErrorFlag and ExternalCall flag
        boolean shouldDrop = (t != tRoot) && (t.getDuration() < trackerDropThreshold) && (!t.isExternalTracker()) && (!t.isErroneous()) && !(t instanceof CallerAsyncRootTracker) && !(t instanceof LoopTracker);
        if (shouldDrop) {
            dropTracker(t);
        } else {
            // The recently closed tracker becomes the next closed tracker.
            tClosed = t;
            // A kept tracker loses its back link and becomes tClosed, so the next tracker is
            // attached as its following sibling.
            t.sibling = null;
            tOpen = null;
            if (t == tRoot) { // If the above tRoot is the root tracker then close the current Sequence writing process.
                // A sequence blocked at the tracker limits (flag 2 or 3) is still sent, a discarded
                // one (flag 1, its root alone) is not; URL filters can veto either way.
                boolean pass = (listenBlockFlag < 1) || (tCount > 1);
                pass = pass && (!SequenceFilterByUrl.isSkip(tRoot.getSequenceName()));
                // incase of background tasks like job there is no external calls or http calls
                if (seqType == SequenceType.BACKGROUND) {
                    // Background work with only a non-external root and no async calls is not
                    // reported.
                    pass = pass && (tRoot.isExternalTracker() || asyncTrackerBag != null || tCount > 1);
                    if(tRoot instanceof IHttpClientTracker) {
                        if (StackTraceStore.isStackTraceStoreInitialized && JavaAgent.getInstance().agentConfig.isBgSequenceAutoDiscoveryEnabled() && StackTraceAnalyser.canAcceptStackTraces()) {
                            StackTraceElement stackTrace[] = Thread.currentThread().getStackTrace();
                            StackTraceStore.addToStackTracesList(stackTrace);
                        }
                    }
                }
                if (pass) {
                    SequenceHeader seqHeader = new SequenceHeader();

                    if(seqThreadTotalCpuTime != -1) {
                        long initalTotalCpuTime = seqThreadTotalCpuTime;
                        if (recordSeqThreadTotalCpuTime() != -1) {
                            // The field now holds the end reading; e.g. start 1,000,000 and end
                            // 4,000,000 leave 3,000,000 ns in the header.
                            seqThreadTotalCpuTime -= initalTotalCpuTime;
                            seqHeader.setSeqCpuTimeInNanoSec(seqThreadTotalCpuTime);
                        }
                    }

                    if(seqThreadMemoryAlloc != -1) {
                        long initalTotalMemoryAlloc = seqThreadMemoryAlloc;
                        // Same delta as CPU time, e.g. 2,048 bytes allocated at the root and
                        // 10,240 at close report 8,192.
                        if (recordSeqThreadMemoryAlloc() != -1) {
                            seqHeader.setSeqMemoryAllocInBytes(seqThreadMemoryAlloc - initalTotalMemoryAlloc);
                        }
                    }

                    Thread currThread = Thread.currentThread();

                    TransactionProfilerService.removeTxnFromProfiler(currThread.getId());

                    seqHeader.setUnnormalizedSeqNameSpace(tRoot.getSequenceNameSpace());
                    seqHeader.setSequenceType(seqType);
                    seqHeader.setApplicationConfig(appConfig);
                    seqHeader.setErrorRecords(errorRecordBag);
                    seqHeader.setRootTracker(tRoot);
                    seqHeader.setSequenceThreadId(currThread.getId());
                    seqHeader.setSequenceThreadName(currThread.getName());
                    seqHeader.setRecentDelayedSql(recentDelayedSql);
                    seqHeader.setTrackersCount(trackersCount);
                    seqHeader.setCustomParams(customParams);
                    seqHeader.setAsyncTrackerBag(asyncTrackerBag);
                    seqHeader.setContextName(seqType == SequenceType.WEB_HTTP ? ((AbstractRootTracker) tRoot).getContextPath() : context.getContextName());
                    seqHeader.setSequenceOrigin(originValue);

                    // The queue's return value says whether the header was taken; it is remembered
                    // so the error registry entry survives closeSeqSpace.
                    pass = seqHeader.isAsyncSequence() ?
                                            JavaAgent.getInstance().getAgentService().getAsyncSeqProcessor().addToQueue(seqHeader) :
                                            SequenceHeaderQueue.add(seqHeader);
                    sequenceQueuedForProcessing = pass;
                }
                // The space is closed whether or not the sequence was queued, ending the
                // transaction on this thread.
                closeSeqSpace();
            }
        }
    }


    /**
     * A tracker that failed is removed from the tree without the threshold check; dropping the
     * root ends the whole sequence.
     */
    public void cleanAndUpdateOnTrackerError(Tracker tracker) {
        if (tracker instanceof VoidTracker) {
            return; // Void Tracker to be dropped.
        }
        dropTracker((AbstractTracker) tracker);
    }

    void dropTracker(AbstractTracker t) {
        if (t == tRoot) { // If the above tRoot is the root tracker then close the current Sequence writing process.
            // Dropping the root abandons the transaction and discards the thread's space instead
            // of unlinking.
            closeSeqSpace();
            t = null;
            return;
        }

        // unlink loop tracker's child to avoid exponential complexity of tracking unwanted children.
        if (t instanceof LoopTracker) {
            ((LoopTracker) t).child = null;
        }

        // find closing child of t. This is needed to change parent for tClosed.
        AbstractTracker temp = t.child, extClosed = null;
        // Walks t's closed children forward to find the last one, which becomes the new attach
        // point when the children are moved up.
        while (temp != null) {
            extClosed = temp;
            temp = temp.sibling;
        }
        temp = null;

        // t is the tracker that just closed, so its back link is still set and it has no later
        // sibling.
        AbstractTracker nominee = t.sibling; // While Disconnecting t from sibling or Parent, the pointer should be associated back .Nominee is used here to point to the immediate prev location which would be pointed back later.

        // Sibling case: the previous sibling's forward link now skips t to t's first child,
        // putting t's children in its place; with no children the previous sibling becomes tClosed
        // again.
        if (nominee.sibling == t) {   // if t is a sibling node: This check opens the door towards parent-hierarchy
            tClosed = (t.child == null) ? nominee : extClosed;
            nominee.sibling = t.child;
            t = null;

        } else { // if t is the 1st child to its parent tracker: (has no siblings at this instance)
            // First-child case: the parent adopts t's children; with none, tOpen is the parent and
            // tClosed is null, so the next tracker becomes the parent's first child.
            tOpen = (t.child == null) ? nominee : extClosed;
            tClosed = (t.child == null) ? null : extClosed;
            nominee.child = t.child;
            t = null;
        }

        // Any earlier block is cleared here, and one tracker is removed from tCount and the
        // "other" counter.
        listenBlockFlag = 0;
        tCount--;

        trackersCount[0]--;
    }

    protected void updateDiscardFlag() {
        // An inactive context marks the sequence as discarded, even when the exporter branch
        // follows.
        if (context != null && !context.isActive()) {
            listenBlockFlag = 1;
        }

        if (JavaAgent.getInstance().getAgentConfig().isDataExporterEnabled()) {
            // With the data exporter enabled it alone decides: a returned name replaces the root's
            // normalized name, null discards, and the tracking, URL and sampling checks below are
            // skipped.
            String seqName = DataExporterService.getInstance().shouldSkipTxn(context, tRoot.getUnnormalizedSeqName()); //Ignoring filtered URLs and normalizing value in exporter itself to avoid this, to set discard flag
            if (seqName != null) {
                ((AbstractRootTracker)tRoot).setNormalizedSequenceNameFromExporter(seqName);
            } else {
                listenBlockFlag = 1;
            }
            return;
        }
        if (!seqConfig.isTrackingEnabled()) {
            listenBlockFlag = 1;
        } else if (SequenceFilterByUrl.isSkip(tRoot.getSequenceName())) {
            listenBlockFlag = 1;
        } else if (!bypassSampling && listenBlockFlag != 1) {
            // Sampling runs only when tracking is on, the URL is not filtered, the context is
            // active and nothing requested capture of every trace.
            updateDiscardFlagBySamplingFactor();
        }
    }



    private void updateDiscardFlagBySamplingFactor() {
        short samplingFactor = seqConfig.getSamplingFactor();
        String seqNameSpace = tRoot.getSequenceNameSpace();
        // A factor of 0 or 1 leaves the flag as it is, so every transaction is kept.
        if (samplingFactor > 1) {
            Metric metric = null;

            if (seqType == SequenceType.WEB_HTTP) {
                metric = MetricStoreController.getMetricStore().findApdexMetric(seqNameSpace);
            } else {
                metric = MetricStoreController.getMetricStore().findBackgroundMetric(seqNameSpace);
            }

            // With no metric yet for this namespace the flag is left unchanged and the sequence is
            // kept.
            if (metric != null) {
                ResponseTimeMetric rtMetric = (ResponseTimeMetric) metric.getMetricData();
                // The shared counter increments atomically; with factor 3, counts 0 and 3 are
                // listened while 1 and 2 are discarded.
                if (rtMetric.actualCount.getAndIncrement() % samplingFactor == 0) {
                    listenBlockFlag = 0;
                    JavaAgent.logger.log(Level.TRACE, "Sequence: {} selected to be listened. sampling value used: {}", seqNameSpace, samplingFactor);
                } else {
                    listenBlockFlag = 1;
                    JavaAgent.logger.log(Level.DEBUG, "Sequence: {} DISCARDED based on sampling factor value: {}", seqNameSpace, samplingFactor);
                }
            }
        }

    }

    protected void closeSeqSpace() {
        // If the header was queued its consumer still needs the error records, so the registry
        // entry is kept; otherwise it is removed here.
        if(!sequenceQueuedForProcessing && tRoot != null){
            ErrorRecordRegistry.getInstance().remove(tRoot.getTraceID());
        }
        sequenceQueuedForProcessing = false;
          tRoot     = null;
          tOpen     = null;
        tClosed   = null;
        queryHolder = null;
        // Discards this instance from the thread so the next tracker starts a new transaction; the
        // handholding space is closed alongside.
        SEQUENCE_BOOK.remove();
        HandHoldingSpace.SPACE.get().close();
    }

    public QueryHolder getQueryHolder() {
        // Created on first use per transaction and dropped by closeSeqSpace.
        if (queryHolder == null) {
            queryHolder = new QueryHolder();
        }
        return queryHolder;
    }


    /**
     * This method blocks the sequence from further listening.
     */
    protected void checkAndArrestSequence() {
        // Equality checks fire once at each limit; e.g. with a max of 100, the 100th tracker
        // blocks non-external trackers and the 200th blocks all.
        if (tCount == JavaAgent.getInstance().getAgentConfig().getMaxTrackerInSeq()) {
            listenBlockFlag = 2;
            JavaAgent.logger.debug("[SequenceSpace] Sequence: " + tRoot.getSequenceNameSpace() + " is blocked to track further. Seq.instore tracker size: " + JavaAgent.getInstance().getAgentConfig().getMaxTrackerInSeq());
        } else if (tCount == 2 * JavaAgent.getInstance().getAgentConfig().getMaxTrackerInSeq()) {
            listenBlockFlag = 3;
        }
    }


    private RootTracker createSentinalTracker() {
        // Returns null for all its naming methods; it only marks the empty state and anchors the
        // first link of the real root.
        return new AbstractRootTracker(null, null, null) {
            public String getSequenceNameSpace() {
                return null;
            }

            protected String assignSequenceName() {
                return null;
            }

            public SequenceType getSequenceType() {
                return null;
            }

            public String getContextPath() {
                return null;
            }

        };
    }

    public RootTracker getRootTracker() {
        return tRoot;
    }

    public SequenceBag<ErrorRecord> getLogRecordBag() {
        return errorRecordBag;
    }

    public int currentTrackersCount() {
        return tCount;
    }

    public void incrementIteratorTrackerCount(int index) {
    	// The index follows the same 0/1/2 scheme as trackersCount; iterator trackers also add to
    	// tCount, so they count toward the size limits.
    	trackersCount[index]++;
        iteratorTrackerCount++;
        tCount++;

    }

    public int getIteratorTrackerCount() {
        return iteratorTrackerCount;
    }
    public Tracker getCurrentOpenTracker() {
        return tOpen;
    }

    public AbstractTracker getCurrentClosedTracker() {
        return tClosed;
    }


    private long recordSeqThreadTotalCpuTime() {
        // When collection is off the stored value, -1 at the start, is returned unchanged, which
        // the root's close treats as no reading.
        if (seqConfig.isTransactionCpuTimeEnabled()) {
            seqThreadTotalCpuTime = ThreadMxBeanUtil.getCurrThreadTotalCpuTimeInNanoSec();
        }
        return seqThreadTotalCpuTime;
    }

    private long recordSeqThreadMemoryAlloc() {
        if (seqConfig.isTransactionMemoryAllocEnabled()) {
            seqThreadMemoryAlloc = ThreadMxBeanUtil.getCurrThreadAllocatedBytes();
        }
        return seqThreadMemoryAlloc;
    }

    public void markSequenceAsErr(Throwable th) {
        // Exceptions whose class name matches the exclude pattern are not recorded; appConfig is
        // only set once a root was set up.
        if (th != null && !appConfig.excludeExceptionsPattern.matcher(th.getClass().getName()).matches()) {
            ErrorRecord errorRecord = new PointcutErrorRecord(System.currentTimeMillis(), th.getMessage(), new ErrorThrowable(th));
            errorRecordBag.add(errorRecord);
        }
    }

    public void setRecentDelayedSql(DatabaseTracker dbTracker) {
        this.recentDelayedSql = dbTracker;
    }

    public void addCustomParameter(String key, String value) {
        if (customParams == null) {
            customParams = new HashMap<String, List<String>>();
        }

        List<String> values = customParams.get(key);

        if (values == null) {
            // At most 30 keys and 10 values per key; e.g. a 31st new key or an 11th value for an
            // existing key is logged and ignored.
            if (customParams.size() < 30) {
                values = new ArrayList<String>();
                values.add(value);
                customParams.put(key, values);
            } else {
                JavaAgent.logger.warn("Custom parameters size exceeded the max limit of 30 for transaction: " + tRoot.getSequenceNameSpace() + ". Ignoring further parameters for the sequence " + tRoot.getSequenceNameSpace());
            }
        } else {
            if (values.size() < 10) {
                values.add(value);
            } else {
                JavaAgent.logger.warn("Custom parameter values size exceeded the max limit of 10 for key: " + key + " in transaction: " + tRoot.getSequenceNameSpace() + ". Ignoring further values");
            }
        }
    }
    
     public void setTransactionName(String customTxnName) {
        ((AbstractRootTracker) tRoot).setCustomSequenceName(customTxnName);
    }
     
    public ApplicationConfig getConfig() {
        // Before a root has set appConfig, the default context's config is returned.
        return appConfig == null ? ContextInfoManager.getInstance().getDefaultContextInfo().getConfig() : appConfig;
    }
    
    public void setBypassSampling(boolean bypassSampling) {
        this.bypassSampling = bypassSampling;
    }

    //Checks if the thread has started an APM transaction by opening the context. Flag is not updated as to avoid other methods within new transaction from opening context.
    public boolean isActiveTransaction() {
        // context is set only when a root starts, and the whole instance is discarded when the
        // sequence closes.
        return context != null;
    }

    public void setRecdOriginValue(String recdValue, boolean isAsyncCall) {
        originValue.put("flow", recdValue);
        originValue.put("async", isAsyncCall);
    }

    public Map<String, Object> getReceivedOriginValue() {
        return originValue;
    }

    public Map<String, Object> getAppendedOriginValue() {
        // Before a root has set a context, the default context provides the path-analysis app id.
        ContextInfo context = this.context == null ? ContextInfoManager.getInstance().getDefaultContextInfo() : this.context;

        String flowValue = (String) originValue.get("flow");
        boolean isAsync = Boolean.TRUE.equals(originValue.get("async"));

        Map<String, Object> appendedOrigin = new HashMap<>(2);
        String app_id = context.getPathAnalysisAppID();
        if (app_id != null) {
            // Example: received flow "a", app id "b", DT header present and not async gives "a;b";
            // otherwise "b"; with no app id the map stays empty.
            if (dtHeaderPresent && !isAsync && flowValue != null) {
                appendedOrigin.put("flow", flowValue + ";" + app_id);
            } else {
                appendedOrigin.put("flow", app_id );
            }
        }

        return appendedOrigin;
    }

    public void setDtHeaderPresent(boolean isDtHeaderPresent) {
        this.dtHeaderPresent = isDtHeaderPresent;
    }

}
