package com.calvodex.apminsight.agent.metrics;

import com.calvodex.apminsight.agent.metric.MetricConstants;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.CompilationMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Memory, GC, class and compilation figures of this JVM, read from its MXBeans when built.
 */
public class VirtualMachineMetric implements MetricConstants {

    /**
     * Longer names first, so "Perm Gen [shared-ro]" is not taken for "Perm Gen".
     */
    private static final String[] POOL_NAMES = {MP_PERM_GEN_RO, MP_PERM_GEN_RW, MP_PERM_GEN, MP_SURVIVOR, MP_EDEN, MP_TENURED, MP_OLD_GEN, MP_CODE_CACHE};

    /**
     * Pool name to [init, used, committed, max] in bytes. A pool whose name holds one of
     * POOL_NAMES is reported under that name, e.g. "G1 Eden Space" as "Eden Space".
     */
    @SuppressWarnings("rawtypes")
    HashMap<String, List> memoryUsage = new HashMap<String, List>();
    /**
     * Collector name to [collection count, collection time in ms], both since JVM start.
     */
    @SuppressWarnings("rawtypes")
    HashMap<String, List> garbageCollector = new HashMap<String, List>();
    Object vmUpTime;
    Object availProcessors;
    Object totalLoadedClassCount;
    Object loadedClassCount;
    Object unloadedClassCount;
    Object totalMemory;
    Object freeMemory;
    Object jitCompilationTime;
    private float memoryUsed;

    public VirtualMachineMetric() {
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            MemoryUsage usage = pool.getUsage();
            if (usage != null) {
                memoryUsage.put(getPoolName(pool.getName()), Arrays.asList(usage.getInit(), usage.getUsed(), usage.getCommitted(), usage.getMax()));
            }
        }
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            garbageCollector.put(gc.getName(), Arrays.asList(gc.getCollectionCount(), gc.getCollectionTime()));
        }
        vmUpTime = ManagementFactory.getRuntimeMXBean().getUptime();
        availProcessors = ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
        ClassLoadingMXBean classes = ManagementFactory.getClassLoadingMXBean();
        totalLoadedClassCount = classes.getTotalLoadedClassCount();
        loadedClassCount = classes.getLoadedClassCount();
        unloadedClassCount = classes.getUnloadedClassCount();
        Runtime runtime = Runtime.getRuntime();
        totalMemory = runtime.totalMemory();
        freeMemory = runtime.freeMemory();
        CompilationMXBean jit = ManagementFactory.getCompilationMXBean();
        jitCompilationTime = jit != null && jit.isCompilationTimeMonitoringSupported() ? jit.getTotalCompilationTime() : -1L;
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        long heapMax = heap.getMax() > 0 ? heap.getMax() : heap.getCommitted();
        memoryUsed = heap.getUsed() * 100.0f / heapMax;
    }

    private static String getPoolName(String poolName) {
        for (String name : POOL_NAMES) {
            if (poolName.contains(name)) {
                return name;
            }
        }
        return poolName;
    }

    /**
     * @return the used share of the maximum heap, in percent
     */
    public Object getMemoryUsed() {
        return memoryUsed;
    }
}
