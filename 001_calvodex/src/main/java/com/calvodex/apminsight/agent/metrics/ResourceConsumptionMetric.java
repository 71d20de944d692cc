/*
 * Accumulates thread CPU time in milliseconds and allocated memory in bytes on top of the
 * inherited log and exception tracking, and writes both totals into a map the caller supplies.
 */
package com.calvodex.apminsight.agent.metrics;

import java.util.Map;

public class ResourceConsumptionMetric extends LogCountMetric {

    private long threadCpuTimeInMillis = 0;
    private long threadMemoryInBytes = 0;

    public void recordResourceData(long threadCpuTimeInMillis, long threadMemoryInBytes) {
        this.threadCpuTimeInMillis += threadCpuTimeInMillis;
        this.threadMemoryInBytes += threadMemoryInBytes;
    }

    public void recordResourceData(ResourceConsumptionMetric metricdata) {
        this.threadCpuTimeInMillis += metricdata.threadCpuTimeInMillis;
        this.threadMemoryInBytes += metricdata.threadMemoryInBytes;
    }

    protected Map<String, Object> getResourceConsumptionDataInMap(Map<String, Object> sack) {
        sack.put("cputime", threadCpuTimeInMillis);
        sack.put("memalloc", threadMemoryInBytes);

        return sack;
    }
}
