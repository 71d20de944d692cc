/*
 * Keeps the agent's metrics in five in-memory maps split by MetricType, and hands out the stored
 * Metric for a name or creates one on first request. Lookups go through getMetric, which reads the
 * matching map without locking and falls back to the synchronized constructMetric. constructMetric
 * checks the map again before calling a create method, so racing callers end up sharing one entry.
 * The create methods enforce per-map size limits read from the agent config, and a metric refused
 * by a limit is still returned but not stored. Readers get list copies, and cleanMetricStore
 * empties every map.
 */
package com.calvodex.apminsight.agent.metrics.store;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.metric.MetricConstants;
import com.calvodex.apminsight.agent.metrics.GlobalMetrics;
import com.calvodex.apminsight.agent.metrics.Metric;
import com.calvodex.apminsight.agent.metrics.MetricName;
import com.calvodex.apminsight.agent.metrics.MetricType;
import com.calvodex.org.apache.logging.log4j.Level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hold agent created metrics in memory.
 */
public abstract class AbstractMetricStore implements MetricStore, MetricConstants {

    /**
     * Holds every type other than apdex, background, app params and JVM, keyed by the full
     * MetricName and capped by getMaxDBMetricStoreSize.
     */
    protected Map<MetricName, Metric> metricBucket = new HashMap<MetricName, Metric>();
    /**
     * Keyed by namespace only, so two names with the same namespace share one entry.
     */
    protected Map<String, Metric> apdexMetricBucket = new HashMap<String, Metric>();
    /**
     * Keyed by namespace only, like the apdex map, and capped by getMaxBackgroundMetricStoreSize
     * unless forceCreate is set.
     */
    protected Map<String, Metric> backgroundMetricBucket = new HashMap<String, Metric>();
    /**
     * Keyed by MetricName.getName(), and every value is the shared GlobalMetrics.I_JVM instance.
     */
    protected Map<String, Metric> jvmMetricBucket = new HashMap<String, Metric>();
    /**
     * Keyed by MetricName.toString(), with no size limit.
     */
    protected Map<String, Metric> appParamsBucket = new HashMap<String, Metric>();
    /**
     * Marker key added to metricBucket when it reaches its limit, so getAllMetrics then returns
     * METRICBUCKET_OVERFLOW_INFORMER along with the stored metrics.
     */
    public static final MetricName OVERFLOW_METRICNAME = new MetricName("", "0verf10w", "db/0verf10w//");
    public static final Metric METRICBUCKET_OVERFLOW_INFORMER = new Metric(OVERFLOW_METRICNAME, MetricType.RESPONSETIME);

    public abstract String getName();

    /**
     * Delegates with an empty context.
     */
    public Metric getMetric(String nameSpace, String name, MetricType type, boolean forceCreate){
        return getMetric(new MetricName("", nameSpace, name), type, forceCreate);
    }

    public Metric getMetric(String context,String nameSpace, String name, MetricType type, boolean forceCreate){
        return getMetric(new MetricName(context, nameSpace, name), type, forceCreate);
    }

    public Metric getMetric(Metric metric, boolean forceCreate) {
        return getMetric(metric.getMetricName(), metric.getMetricType(), forceCreate);
    }

    /**
     * Each type is looked up under the same key its create method stores it under: namespace for
     * apdex and background, toString for app params, getName for JVM, and the whole MetricName
     * otherwise.
     */
    public Metric getMetric(MetricName metricName, MetricType type, boolean forceCreate) {
        Metric metric = null;
        if (MetricType.APDEX.equals(type)) {
            metric = apdexMetricBucket.get(metricName.getNameSpace());
        } else if (MetricType.BACKGROUND.equals(type)) {
            metric = backgroundMetricBucket.get(metricName.getNameSpace());
        } else if (MetricType.APP_PARAMS == type) {
            metric = appParamsBucket.get(metricName.toString());
        } else if (MetricType.JVM == type) {
            metric = jvmMetricBucket.get(metricName.getName());
        } else {
            metric = metricBucket.get(metricName);
        }
        // A miss here is only a hint, because constructMetric checks again under the lock and
        // another thread may have stored the entry since this unlocked read.
        if (metric == null) {
            metric = constructMetric(metricName, type, forceCreate);
        }
        return metric;
    }

    /**
     * Synchronized on this store, so only one creation runs at a time and duplicate entries for
     * one key are avoided. forceCreate matters only for the apdex and background branches.
     */
    protected synchronized Metric constructMetric(MetricName metricName, MetricType type, boolean forceCreate) {
        if (MetricType.APDEX.equals(type)) {
            Metric apdexMetric = apdexMetricBucket.get(metricName.getNameSpace());
            if (apdexMetric == null) {
                return createApdexMetric(metricName, forceCreate);
            } else {
                JavaAgent.logger.log(Level.INFO, "ApdexMetric {} duplicate creation avoided.", metricName);
                return apdexMetric;
            }
        } else if (MetricType.BACKGROUND.equals(type)) {
            Metric backgroundMetric = backgroundMetricBucket.get(metricName.getNameSpace());
            if (backgroundMetric == null) {
                return createBackgroundMetric(metricName, forceCreate);
            } else {
                return backgroundMetric;
            }
        } else if (MetricType.APP_PARAMS == type) {
            Metric metric = appParamsBucket.get(metricName.toString());
            if (metric == null) {
                metric = createAppParamMetric(metricName, type);
            }
            return metric;
        } else if (MetricType.JVM == type) {
            Metric jvmMetric = jvmMetricBucket.get(metricName.getName());
            if (jvmMetric == null) {
                return createJvmMetric(metricName, type);
            } else {
                return jvmMetric;
            }
        } else {
            Metric metric = metricBucket.get(metricName);
            if (metric == null) {
                return createMetric(metricName, type);
            } else {
                JavaAgent.logger.log(Level.INFO, "Metric {} duplicate creation avoided.", metricName);
                return metric;
            }
        }
    }

    /**
     * Maps the name to the single GlobalMetrics.I_JVM object rather than a new Metric, so all JVM
     * names share one value and getJvmMetrics returns that object once per name.
     */
    protected Metric createJvmMetric(MetricName metricName, MetricType type) {
        Metric newJvmMetric = GlobalMetrics.I_JVM;
        jvmMetricBucket.put(metricName.getName(), newJvmMetric);
        return newJvmMetric;
    }

    protected Metric createAppParamMetric(MetricName metricName, MetricType type) {
        Metric metric = new Metric(metricName, type);
        appParamsBucket.put(metricName.toString(), metric);
        return metric;
    }

    protected Metric createMetric(MetricName metricName, MetricType type) {
        Metric newMetric = new Metric(metricName, type);
        // Example with a threshold of 3: sizes 0, 1 and 2 store the new metric. At size 3 the
        // overflow marker is stored instead, making 4. After that, size exceeds the threshold and
        // neither branch runs, so each new metric is returned but not stored, and a later lookup
        // of the same name builds another one.
        int size = metricBucket.size();
        int threshold=JavaAgent.getInstance().agentConfig.getMaxDBMetricStoreSize();
        if (size == threshold) {
            metricBucket.put(OVERFLOW_METRICNAME, METRICBUCKET_OVERFLOW_INFORMER);
            JavaAgent.logger.warn("DBMetricBucket overflow. CurrentSize is :" + size);
        } else if (size < threshold) {
            metricBucket.put(metricName, newMetric);
        }
        return newMetric;
    }

    protected Metric createApdexMetric(MetricName metricName, boolean forceCreate) {
        Metric newApdexMetric = new Metric(metricName, MetricType.APDEX);
        // forceCreate skips the limit entirely, so the bucket can grow past
        // getMaxWebMetricStoreSize.
        if(forceCreate){
            apdexMetricBucket.put(metricName.getNameSpace(), newApdexMetric);
            return newApdexMetric;
        }
        int size = apdexMetricBucket.size();
        int threshold=JavaAgent.getInstance().agentConfig.getMaxWebMetricStoreSize();
        // Once the bucket is full, the metric is returned but not stored, so data recorded on it
        // is absent from getApdexMetrics.
        if (size < threshold) {
            apdexMetricBucket.put(metricName.getNameSpace(), newApdexMetric);
        } else {
            JavaAgent.logger.warn("ApdexMetricBucket overflow. CurrentSize is :" + size);
        }
        return newApdexMetric;
    }

    protected Metric createBackgroundMetric(MetricName metricName, boolean forceCreate) {
        Metric newM = new Metric(metricName, MetricType.BACKGROUND);
        // As with apdex, forceCreate bypasses the limit, and when the bucket is full without it
        // the metric is returned but not stored.
        if (forceCreate) {
            backgroundMetricBucket.put(metricName.getNameSpace(), newM);
            return newM;
        }
        int size = backgroundMetricBucket.size();
        int threshold = JavaAgent.getInstance().agentConfig.getMaxBackgroundMetricStoreSize();
        if (size < threshold) {
            this.backgroundMetricBucket.put(metricName.getNameSpace(), newM);
        } else {
            JavaAgent.logger.warn("BackgroundMetricBucket overflow. CurrentSize is :" + size);
        }
        return newM;
    }

    public List<Metric> getAllMetrics() {
        JavaAgent.logger.trace("[AbstractMetricStore] MetricBucket: " + metricBucket);
        JavaAgent.logger.trace("[AbstractMetricStore] ApdexMetricBucket: " + apdexMetricBucket);
        JavaAgent.logger.trace("[AbstractMetricStore] JvmMetricBucket: " + jvmMetricBucket);
        // The result is ordered apdex, background, other, JVM and then app-params metrics, and the
        // initial capacity is only a sizing hint.
        List<Metric> allMetrics = new ArrayList<Metric>(metricBucket.size() + apdexMetricBucket.size() + jvmMetricBucket.size());
        allMetrics.addAll(apdexMetricBucket.values());
        allMetrics.addAll(backgroundMetricBucket.values());
        allMetrics.addAll(metricBucket.values());
        allMetrics.addAll(jvmMetricBucket.values());
        allMetrics.addAll(appParamsBucket.values());
        return allMetrics;
    }

    /**
     * Each list getter returns a new ArrayList holding the map's values. Callers can therefore
     * iterate it while entries are removed from the store, as InstanceMetricConstructor does.
     */
    public List<Metric> getJvmMetrics() {
        List<Metric> metrics = new ArrayList<Metric>(jvmMetricBucket.size());
        metrics.addAll(jvmMetricBucket.values());
        return metrics;
    }

    public List<Metric> getAppParamsMetrics() {
        List<Metric> metrics = new ArrayList<Metric>(appParamsBucket.size());
        metrics.addAll(appParamsBucket.values());
        return metrics;
    }

    public List<Metric> getMetrics() {
        List<Metric> metrics = new ArrayList<Metric>(metricBucket.size());
        metrics.addAll(metricBucket.values());
        return metrics;
    }

    public List<Metric> getApdexMetrics() {
        List<Metric> allApdexMetrics = new ArrayList<Metric>(apdexMetricBucket.size());
        allApdexMetrics.addAll(apdexMetricBucket.values());
        return allApdexMetrics;
    }


    public List<Metric> getBackgroundMetrics() {
        List<Metric> allBackgroudMetrics = new ArrayList<Metric>(this.backgroundMetricBucket.size());
        allBackgroudMetrics.addAll(this.backgroundMetricBucket.values());
        return allBackgroudMetrics;
    }



    /**
     * Drops every entry from all five maps, including the overflow marker, so the size limits
     * count from zero again.
     */
    public void cleanMetricStore() {
        this.apdexMetricBucket.clear();
        this.backgroundMetricBucket.clear();
        this.metricBucket.clear();
        this.jvmMetricBucket.clear();
        this.appParamsBucket.clear();
        JavaAgent.logger.log(Level.DEBUG, "MetricStore {} is cleaned.", getName());
    }

    /**
     * Index 0 is apdex, 1 the other-metric bucket, 2 JVM and 3 app params, and the background
     * bucket is not counted.
     */
    public int[] getOccupiedSize() {
        int[] size = new int[4];
        size[0] = this.apdexMetricBucket.size();
        size[1] = this.metricBucket.size();
        size[2] = this.jvmMetricBucket.size();
        size[3] = this.appParamsBucket.size();
        return size;
    }
    
    /**
     * Returns the removed metric, or null if the namespace had none.
     */
    public Metric removeApdexMetric(String namespace){
    	return this.apdexMetricBucket.remove(namespace);
    }
    
    public Metric removeBackgroundMetric(String namespace){
    	return this.backgroundMetricBucket.remove(namespace);
    }

    /**
     * Plain lookups that never create a metric, unlike getMetric.
     */
    public Metric findApdexMetric(String nameSpace){
        return this.apdexMetricBucket.get(nameSpace);
    }

    public Metric findBackgroundMetric(String nameSpace){
        return this.backgroundMetricBucket.get(nameSpace);
    }
}
