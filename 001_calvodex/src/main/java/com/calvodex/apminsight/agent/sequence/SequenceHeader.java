/*
 * A mutable record for one sequence that collects its name, type, thread, CPU and memory figures,
 * root tracker, error records, custom parameters, async trackers and origin. Most members are
 * plain accessors. The logic sits in four places: the error check, the config lookup that falls
 * back to the default context's config, extending the root tracker's total time to cover async
 * work, and normalizeSequenceData, which shortens long strings in place. clone makes a shallow
 * copy, so the copy shares its tracker, collections and maps with the original.
 */
package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.config.AbstractSequenceConfig;
import com.calvodex.apminsight.agent.config.ApplicationConfig;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.tracing.exception.ErrorRecord;
import com.calvodex.apminsight.agent.trackers.AbstractRootTracker;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.RootTracker;
import com.calvodex.apminsight.agent.trackers.WebSeqRootTracker;
import com.calvodex.apminsight.agent.trackers.db.DatabaseTracker;
import com.calvodex.apminsight.agent.util.StringUtils;

import java.util.List;
import java.util.Map;

public class SequenceHeader implements Cloneable {
    private String unnormalizedSeqNameSpace;
    private SequenceType sequenceType;
    private ApplicationConfig applicationConfig;
    private SequenceBag<ErrorRecord> errorRecords;
    private RootTracker rootTracker;
    /**
     * The numeric figures start at -1 and keep that value until a setter stores a measurement.
     */
    private long seqCpuTimeInNanoSec = -1;
    private long seqMemoryAllocInBytes = -1;
    private String sequenceThreadName;
    private long sequenceThreadId = -1;
    private DatabaseTracker recentDelayedSql;
    /**
     * Only slots 0 to 2 are read, by getTotalTrackersCount.
     */
    private int[] trackersCount;
    private Map<String, List<String>> customParams;

    private String contextName;

    private List<CallerAsyncRootTracker> asyncTrackerList;

    private Map<String, Object> originValue;
    public String getUnnormalizedSeqNameSpace() {
        return unnormalizedSeqNameSpace;
    }

    public void setUnnormalizedSeqNameSpace(String sequenceNameSpace) {
        this.unnormalizedSeqNameSpace = sequenceNameSpace;
    }

    public SequenceType getSequenceType() {
        return sequenceType;
    }

    public void setSequenceType(SequenceType sequenceType) {
        this.sequenceType = sequenceType;
    }

    public SequenceBag<ErrorRecord> getErrorRecords() {
        return errorRecords;
    }

    public void setErrorRecords(SequenceBag<ErrorRecord> errorRecords) {
        this.errorRecords = errorRecords;
    }

    public RootTracker getRootTracker() {
        return rootTracker;
    }

    public void setRootTracker(RootTracker rootTracker) {
        this.rootTracker = rootTracker;
    }

    public long getSeqCpuTimeInNanoSec() {
        return seqCpuTimeInNanoSec;
    }

    public void setSeqCpuTimeInNanoSec(long seqCpuTimeInNanoSec) {
        this.seqCpuTimeInNanoSec = seqCpuTimeInNanoSec;
    }

    public long getSeqMemoryAllocInBytes() {
        return seqMemoryAllocInBytes;
    }

    public void setSeqMemoryAllocInBytes(long seqMemoryAllocInBytes) {
        this.seqMemoryAllocInBytes = seqMemoryAllocInBytes;
    }

    public String getSequenceThreadName() {
        return sequenceThreadName;
    }

    public void setSequenceThreadName(String sequenceThreadName) {
        this.sequenceThreadName = sequenceThreadName;
    }

    public long getSequenceThreadId() {
        return sequenceThreadId;
    }

    public void setSequenceThreadId(long sequenceThreadId) {
        this.sequenceThreadId = sequenceThreadId;
    }

    /**
     * A web root tracker with an HTTP status of 400 or more, e.g. 404, marks the sequence as
     * erroneous on its own. Otherwise, any recorded error or an error flag on the root tracker
     * does. Past the HTTP check, both errorRecords and rootTracker must be set.
     */
    public boolean isSequenceErroneous() {
        if ((rootTracker instanceof WebSeqRootTracker) && ((WebSeqRootTracker) rootTracker).getHttpRespCode() >= 400) {
            return true;
        }
        return errorRecords.size() > 0 || rootTracker.isErrorTxn();
    }

    public DatabaseTracker getRecentDelayedSql() {
        return recentDelayedSql;
    }

    public void setRecentDelayedSql(DatabaseTracker dbTracker) {
        this.recentDelayedSql = dbTracker;
    }

    public int[] getTrackersCount() {
        return trackersCount;
    }

    public int getTotalTrackersCount() {
        // Sums slots 0, 1 and 2, so the array needs at least three entries; a null array gives 0.
        return trackersCount != null ? trackersCount[0] + trackersCount[1] + trackersCount[2] : 0;
    }

    public void setTrackersCount(int[] trackersCount) {
        this.trackersCount = trackersCount;
    }

    public Map<String, List<String>> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, List<String>> customParams) {
        this.customParams = customParams;
    }

    public String getContextName() {
        return contextName;
    }

    public void setContextName(String contextName) {
        this.contextName = contextName;
    }

    @Override
    public String toString() {
        // super is Object here, so the text is the namespace followed by the class name and
        // identity hash in parentheses.
        return unnormalizedSeqNameSpace + '(' + super.toString() + ')';
    }

    @Override
    public SequenceHeader clone() throws CloneNotSupportedException {
        // Object.clone copies field references only, so the copy and the original share the root
        // tracker, error bag, lists and maps.
        return (SequenceHeader) super.clone();
    }

    public ApplicationConfig getApplicationConfig() {
        return applicationConfig;
    }

    public void setApplicationConfig(ApplicationConfig applicationConfig) {
        this.applicationConfig = applicationConfig;
    }

    public AbstractSequenceConfig getSequenceConfig() {
        // If no config was set, the default context's config is fetched and stored in the field,
        // so later calls and getApplicationConfig return it.
        if (applicationConfig == null) {
            applicationConfig = ContextInfoManager.getInstance().getDefaultContextInfo().getConfig();
        }
        // WEB_HTTP selects the web sequence config; any other type, including null, gets the
        // background config.
        return (this.sequenceType == SequenceType.WEB_HTTP) ? applicationConfig.getWebSeqConfig() : applicationConfig.getBackgroundSeqConfig();
    }

    public List<CallerAsyncRootTracker> getAsyncTrackersList() {
        return asyncTrackerList;
    }

    public void setAsyncTrackerBag(List<CallerAsyncRootTracker> asyncTrackerList) {
        this.asyncTrackerList = asyncTrackerList;
    }

    public boolean isAsyncSequence() {
        // Returns true once any list, even an empty one, has been passed to setAsyncTrackerBag.
        return asyncTrackerList != null;
    }

    public void addAsyncTimeToTotalTime(long maxAsyncEndtime) {
        // Example: a start of 1000 and a duration of 200 give an end of 1200. A latest async end
        // of 1500 extends the total through updateTotalTime, while 1100 changes nothing. The cast
        // requires the root tracker to be an AbstractRootTracker.
        long rootEndtime = rootTracker.getStartTime() + rootTracker.getDuration();
        if (maxAsyncEndtime > rootEndtime) {
            ((AbstractRootTracker) rootTracker).updateTotalTime(maxAsyncEndtime);
        }
    }

    public void normalizeSequenceData() {
        // The thread name is passed through truncateString with a limit of 256, and each custom
        // parameter value with a limit of 1024.
        sequenceThreadName = StringUtils.truncateString(sequenceThreadName, 256);

        /*truncating too long values in custom params map of sequence*/
        if (customParams != null) {
            for (List<String> values : customParams.values()) {
                if (values != null) {
                    for (int i = 0; i < values.size(); i++) {
                        // Values are replaced in place, so each list must support set; null lists
                        // are skipped.
                        values.set(i, StringUtils.truncateString(values.get(i), 1024));
                    }
                }
            }
        }
        // Only a web root tracker gets its HTTP attributes normalized; other root trackers are
        // left as they are.
        if (rootTracker instanceof WebSeqRootTracker) {
            ((WebSeqRootTracker) rootTracker).normalizeHttpAttributes();
        }
    }

    public void setSequenceOrigin(Map<String, Object> originValue){
        this.originValue = originValue;
    }

    public Map<String, Object> getSequenceOrigin() {
        return originValue;
    }
}
