/*
 * Holds one JVM snapshot built from a VirtualMachineMetric and a ThreadMetric, and serializes it
 * as JSON. recordData first clears the previous snapshot, takes the source memory-pool,
 * garbage-collector and deadlocked-thread maps by reference, and copies scalar values into the
 * positional meta and raw lists. getData assembles these under the keys meta, raw, mp, gc and dt,
 * and both writeJSONString and toString wrap that map as a list holding a one-element list.
 */
package com.calvodex.apminsight.agent.metrics;

import com.calvodex.apminsight.agent.api.CustomMetric;
import com.calvodex.apminsight.agent.util.JavaAgentUtil;
import com.calvodex.org.json.simple.JSONArray;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JvmMetric implements MetricData {

    @SuppressWarnings("rawtypes")
    private HashMap<String, List> memoryPool = new HashMap<String, List>();
    @SuppressWarnings("rawtypes")
    private HashMap<String, List> garbageCollector = new HashMap<String, List>();

    @SuppressWarnings("rawtypes")
    private HashMap<Long, List> deadlockedThreads = new LinkedHashMap<Long, List>();

    @SuppressWarnings("rawtypes")
    private List<Object> metaData = new ArrayList<Object>();

    @SuppressWarnings("rawtypes")
    private List<Object> rawData = new ArrayList<Object>();

    @SuppressWarnings("rawtypes")
    public void recordData(VirtualMachineMetric vmMetric, ThreadMetric threadMetric) {
        // Clearing runs before the fields are reassigned, so it empties the maps taken on the
        // previous call, which are the source metrics' own maps rather than copies.
        reset();

        this.memoryPool = vmMetric.memoryUsage;
        this.garbageCollector = vmMetric.garbageCollector;
        this.deadlockedThreads = threadMetric.deadlockedThreads;
        // The lists carry bare values, so position alone identifies each one: meta holds uptime,
        // processors, total loaded classes and total started threads, in that order. Reordering
        // changes the meaning of every later position.
        metaData.addAll(Arrays.asList(vmMetric.vmUpTime, vmMetric.availProcessors, vmMetric.totalLoadedClassCount, threadMetric.totalStartedCount));
        rawData.addAll(Arrays.asList(vmMetric.totalMemory, vmMetric.freeMemory, vmMetric.loadedClassCount, vmMetric.unloadedClassCount, vmMetric.jitCompilationTime, threadMetric.cpuUtil, threadMetric.liveCount, threadMetric.daemonCount, threadMetric.peakCount,
                threadMetric.sleepCount, threadMetric.totalCpuTime, threadMetric.totalUserTime, threadMetric.blockedThreadsCount));
        // Each call also feeds the blocked thread count into two custom metrics.
        CustomMetric.increment("Blocked-Threads-Count", threadMetric.blockedThreadsCount);
        CustomMetric.average("Blocked-Threads-Count-Avg", threadMetric.blockedThreadsCount);
    }

    @SuppressWarnings("rawtypes")
    public void reset() {
        memoryPool.clear();
        garbageCollector.clear();
        deadlockedThreads.clear();
        metaData.clear();
        rawData.clear();
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void writeJSONString(Writer out) throws IOException {
        JSONArray.writeJSONString(getDataInList(), out);
    }

    @SuppressWarnings("rawtypes")
    private List getDataInList() {
        // The result is an outer list holding one inner list whose only element is the getData
        // map.
        List<Object> data = new ArrayList<Object>(1);
        data.add(Arrays.asList(new Object[]{getData()}));

        return data;
    }

    public Map<String, Object> getData() {
        Map<String, Object> mapData = new LinkedHashMap<String, Object>();

        mapData.put("meta", metaData);
        mapData.put("raw", rawData);
        mapData.put("mp", memoryPool);
        mapData.put("gc", garbageCollector);
        mapData.put("dt", deadlockedThreads);
        return mapData;
    }

    @Override
    public String toString() {
        return JavaAgentUtil.listToString(getDataInList());
    }
}
