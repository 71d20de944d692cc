/*
 * Takes a snapshot of one finished sequence. The constructor copies trace ids, thread details, CPU
 * time, memory allocation, custom params and origin from the SequenceHeader, and resolves its
 * ContextInfo by name. It then walks the tracker tree from the root into a flat span list. The
 * walk is a depth-first preorder: it stamps each child with its parent's span id and counts
 * distributed-trace HTTP client calls as spans are added. The walk runs only in the constructor;
 * the rest of the class is plain state with getters and setters.
 */
package com.calvodex.apminsight.agent.art;

import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.AbstractTracker;
import com.calvodex.apminsight.agent.trackers.CalleeAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.RootTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.httpclient.IHttpClientTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RawTransactionData {

    private String traceid;
    private String parentSpanId;
    private String threadName;
    private boolean isAsyncRoot;
    /**
     * Spans are kept in preorder: each tracker follows its parent and comes before its later
     * siblings.
     */
    private List<Tracker> spans;
    private long threadId;
    private long cputime;
    private long memoryAlloc; //bytes
    /**
     * Only addSpan raises this count, and no setter exists for it.
     */
    private long dtCallCount; //dt out calls count

    private Map<String, List<String>> customParams;
    private RootTracker rootTracker;
    private ContextInfo contextInfo;
    private Map<String, Object> origin;

    public RawTransactionData(SequenceHeader sh) {
        rootTracker = sh.getRootTracker();

        // True only when the root is a CalleeAsyncRootTracker; any other root type gives false.
        isAsyncRoot = rootTracker instanceof CalleeAsyncRootTracker;

        traceid = rootTracker.getTraceID();
        parentSpanId = rootTracker.getParentSpanID();

        threadId = sh.getSequenceThreadId();
        threadName = sh.getSequenceThreadName();

        cputime = sh.getSeqCpuTimeInNanoSec();
        memoryAlloc = sh.getSeqMemoryAllocInBytes();

        customParams = sh.getCustomParams();

        // getAppInfo and isContextRegistered dereference this value without a null check.
        contextInfo = ContextInfoManager.getInstance().getContextInfoIfPresent(sh.getContextName());

        origin = sh.getSequenceOrigin();

        spans = new ArrayList<>();

        // The cast is needed because the child and sibling links that the walk follows are fields
        // of AbstractTracker.
        constructSpans((AbstractTracker) rootTracker);
    }

    /**
     * Adds the tracker first, then each subtree in sibling order. For a root R with children A and
     * B, where A has a child C, the list becomes R, A, C, B. A and B get R's span id as parent,
     * and C gets A's. Recursion depth equals the depth of the tree.
     */
    private void constructSpans(AbstractTracker tracker) {
        addSpan(tracker);
        String parentSpanId = tracker.getSpanID();
        Tracker parentTracker = tracker;
        // The loop reuses the tracker parameter as its cursor over the children, which is why
        // parentTracker keeps a reference to the original.
        for (tracker = tracker.child; tracker != null; tracker = tracker.sibling) {
            // This is an identity check (==): the parent is marked when a child holds the very
            // same error object.
            if (tracker.getErrorCause() == parentTracker.getErrorCause()) {
                ((DefaultTracker) parentTracker).markAsPropagatedError();
            }
            // Set before recursing, so that SpanInfo later reads the correct parent id from each
            // child through getParentSpanID.
            tracker.setParentSpanID(parentSpanId);
            constructSpans(tracker);
        }
    }

    /**
     * Public, so spans added after construction are also counted in dtCallCount when they are
     * distributed-trace HTTP client calls.
     */
    public void addSpan(Tracker tracker) {
        spans.add(tracker);
        if (tracker instanceof IHttpClientTracker && ((IHttpClientTracker) tracker).isDTCall()) {
            dtCallCount++;
        }
    }

    public String getTraceid() {
        return traceid;
    }

    public void setTraceid(String traceid) {
        this.traceid = traceid;
    }

    public String getParentSpanId() {
        return parentSpanId;
    }

    public void setParentSpanId(String parentSpanId) {
        this.parentSpanId = parentSpanId;
    }

    public boolean isAsyncRoot() {
        return isAsyncRoot;
    }

    public void setAsyncRoot(boolean isAsyncRoot) {
        this.isAsyncRoot = isAsyncRoot;
    }

    public List<Tracker> getSpans() {
        return spans;
    }

    public long getThreadId() {
        return threadId;
    }

    public String getThreadName() {
        return threadName;
    }

    public long getCputime() {
        return cputime;
    }

    public void setCputime(long cputime) {
        this.cputime = cputime;
    }

    public long getMemoryAlloc() {
        return memoryAlloc;
    }

    public void setMemoryAlloc(long memoryAlloc) {
        this.memoryAlloc = memoryAlloc;
    }

    public Map<String, List<String>> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, List<String>> customParams) {
        this.customParams = customParams;
    }


    public RootTracker getRootTracker() {
        return rootTracker;
    }

    public void setRootTracker(RootTracker rootTracker) {
        this.rootTracker = rootTracker;
    }

    public long getDtCallCount() {
        return dtCallCount;
    }

    public void setContextInfo(ContextInfo contextInfo) {
        this.contextInfo = contextInfo;
    }

    public ContextInfo getContextInfo() {
        return contextInfo;
    }

    /**
     * Delegates to the resolved context, so this reflects whatever setContextInfo last installed.
     */
    public ApplicationInfo getAppInfo() {
        return contextInfo.getAppInfo();
    }

    public boolean isContextRegistered() {
        return contextInfo.isRegistered();
    }

    public Map<String, Object> getOrigin() {
        return origin;
    }
}
