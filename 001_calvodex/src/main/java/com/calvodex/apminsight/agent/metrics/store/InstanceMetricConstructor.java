/*
 * Rolls the per-transaction apdex and background metrics of a store up into instance-level
 * aggregates. construct first removes aggregates left from an earlier run. It then merges each raw
 * apdex metric into one apdex aggregate per context, and finally merges all raw background metrics
 * into the entry named by GlobalMetrics.I_BCKGRND. Removing first keeps old aggregates out of the
 * raw lists, so they are not folded into the new totals.
 */
package com.calvodex.apminsight.agent.metrics.store;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.metric.MetricConstants;
import com.calvodex.apminsight.agent.metrics.ApdexMetric;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.GlobalMetrics;
import com.calvodex.apminsight.agent.metrics.Metric;
import com.calvodex.apminsight.agent.metrics.MetricName;
import com.calvodex.apminsight.agent.metrics.MetricType;
import com.calvodex.org.apache.logging.log4j.Level;

import java.util.List;

public class InstanceMetricConstructor implements MetricConstants {

	/**
	 * The store must be an AbstractMetricStore, and any other MetricStore fails this cast with a
	 * ClassCastException.
	 */
	public static MetricStore construct(MetricStore metricStore) {
		AbstractMetricStore aMetricStore = (AbstractMetricStore) metricStore;
		
		removeAlreadyExistingGlobalMetricsIfAny(aMetricStore);
		constructGlobalApdexMetric(aMetricStore);
		constructGlobalBackgroundMetric(aMetricStore);
		
		return aMetricStore;
	}

	private static AbstractMetricStore constructGlobalApdexMetric(AbstractMetricStore aMetricStore) {
		
		List<Metric> apdexRawMetrics = aMetricStore.getApdexMetrics();
		
		if(apdexRawMetrics.isEmpty()){
			return aMetricStore;
		}
		
		// The list was copied before the loop, so aggregates added inside it are not visited. Raw
		// metrics that share a context merge into one aggregate, because the second lookup finds
		// the entry the first one created.
		for(Metric metric : apdexRawMetrics){
			ApdexMetric apdexRawMetric = (ApdexMetric)metric.getMetricData();
			
			// The anonymous MetricName reports the context name as its namespace, so the aggregate
			// is keyed by context in apdexMetricBucket. forceCreate set to true bypasses the web
			// metric size limit.
			ApdexMetric apdexMetric = (ApdexMetric)aMetricStore.getMetric(	new Metric(new MetricName(apdexRawMetric.getContextName(), "", "apdex") {

																						@Override
																						public String getNameSpace() {
																							return getContextName();
																						}
																			}, MetricType.APDEX), true).getMetricData();
			
			apdexMetric.setContextName(apdexRawMetric.getContextName());
			apdexMetric.recordData(apdexRawMetric);
			apdexMetric.recordHTTPData(apdexRawMetric);
			apdexMetric.recordComponentData(apdexRawMetric);
			apdexMetric.recordLogCountData(apdexRawMetric);
			apdexMetric.recordResourceData(apdexRawMetric);
		}
		
		JavaAgent.logger.log(Level.DEBUG, "Instance level Apdex Metric updated successfully in MetricStore: {}", aMetricStore.getName());
		
		return aMetricStore;
	}
	
	private static AbstractMetricStore constructGlobalBackgroundMetric(AbstractMetricStore aMetricStore) {
		
		List<Metric> bckgrndRawMetrics = aMetricStore.getBackgroundMetrics();
		
		// With no raw background metrics the method returns before any aggregate is looked up.
		if(bckgrndRawMetrics.isEmpty()){
			return aMetricStore;
		}
		
		ComponentMetric componentMetric = (ComponentMetric)aMetricStore.getMetric(GlobalMetrics.I_BCKGRND, true).getMetricData();
		
		// bckgrndRawMetrics was copied before the aggregate lookup, so the loop never merges the
		// aggregate into itself.
		for(Metric metric : bckgrndRawMetrics){
			ComponentMetric rawMetric = (ComponentMetric)metric.getMetricData();
			
			componentMetric.recordComponentData(rawMetric);
			componentMetric.recordLogCountData(rawMetric);
			componentMetric.recordData(rawMetric);
			componentMetric.recordResourceData(rawMetric);
		}
		
		JavaAgent.logger.log(Level.DEBUG, "Instance level Background Metric updated successfully in MetricStore: {}", aMetricStore.getName());
		
		return aMetricStore;
	}
	
	private static void removeAlreadyExistingGlobalMetricsIfAny(AbstractMetricStore aMetricStore) {
		List<Metric> apdexRawMetrics = aMetricStore.getApdexMetrics();
		
		for(Metric metric : apdexRawMetrics){
			// Only namespaces under transaction/http/ are kept as raw apdex metrics, and every
			// other apdex entry is removed as an earlier aggregate.
			if(!metric.getMetricName().getNameSpace().startsWith("transaction/http/")){
				aMetricStore.removeApdexMetric(metric.getMetricName().getNameSpace());
			}
		}
		
		aMetricStore.removeBackgroundMetric(GlobalMetrics.I_BCKGRND.getMetricName().getNameSpace());
	}

}
