package com.calvodex.apminsight.agent.metrics;

import com.calvodex.apminsight.agent.util.JavaAgentUtil;
import com.calvodex.org.json.simple.JSONArray;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Response time figures of a transaction or value: total, min, max, count, and the count and
 * total time of the erroneous ones. Written as [[rt, minRT, maxRT, count, errorCount]].
 */
public class ResponseTimeMetric implements MetricData {

    /**
     * Transactions seen for this namespace, listened or not; read by the sampling factor check.
     */
    public final AtomicInteger actualCount = new AtomicInteger();
    protected long responseTime = 0;
    protected long minRT = Long.MAX_VALUE;
    protected long maxRT = 0;
    protected int count = 0;
    protected int errorCount = 0;
    protected long error_rt = 0;
    private String contextName;

    public void recordData(long responseTime) {
        this.responseTime += responseTime;
        this.minRT = Math.min(minRT, responseTime);
        this.maxRT = Math.max(maxRT, responseTime);
        count++;
    }

    /**
     * An erroneous transaction counts like any other and also adds to the error count and time.
     */
    public void recordErroneousData(long responseTime) {
        recordData(responseTime);
        errorCount++;
        error_rt += responseTime;
    }

    public void recordData(ResponseTimeMetric rtMetric) {
        this.responseTime += rtMetric.responseTime;
        this.minRT = Math.min(minRT, rtMetric.minRT);
        this.maxRT = Math.max(maxRT, rtMetric.maxRT);
        this.count += rtMetric.count;
        this.errorCount += rtMetric.errorCount;
        this.error_rt += rtMetric.error_rt;
    }

    public void setContextName(String contextName) {
        this.contextName = contextName;
    }

    public String getContextName() {
        return contextName;
    }

    protected List getDataInList() {
        List dataList = new ArrayList(1);
        dataList.add(Arrays.asList(new Number[]{responseTime, (minRT == Long.MAX_VALUE ? 0 : minRT), maxRT, count, errorCount}));
        return dataList;
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        JSONArray.writeJSONString(getDataInList(), out);
    }

    @Override
    public String toString() {
        return JavaAgentUtil.listToString(getDataInList());
    }
}
