package com.calvodex.apminsight.agent.metrics;

import com.calvodex.apminsight.agent.util.JavaAgentUtil;
import com.calvodex.org.json.simple.JSONArray;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Container for APDEX related data aggregation and conversion
 */
public final class ApdexMetric extends HTTPMetric {

	protected int satisfied = 0, tolerating = 0, frustrated = 0;
	protected float apdex = 0;

	/**
	 * Records user satisfaction apdex data based on the provided threshold values
	 * @param responseTime, time taken for processing request
	 * @param apdexThreshold, upper bound for a satisfied response
	 * @param apdexToleranceThreshold, upper bound for a tolerated response; 4 * apdexThreshold if not above apdexThreshold
	 */
	
	public void recordData(int responseTime, float apdexThreshold, float apdexToleranceThreshold) {
		super.recordData(responseTime);
		// A non-positive tolerance, or one not above the satisfied bound, falls back to four times
		// the bound. For example, a bound of 500 gives 2000.
		if (apdexToleranceThreshold <= 0 || apdexToleranceThreshold <= apdexThreshold) {
			apdexToleranceThreshold = 4 * apdexThreshold;
		}
		// The bounds are inclusive. A time equal to the bound counts as satisfied, and a time
		// equal to the tolerance counts as tolerating.
		if (responseTime <= apdexThreshold) {
			satisfied++;
		} else if (responseTime > apdexToleranceThreshold) {
			frustrated++;
		} else {
			tolerating++;
		}
	}

	/**
	 * Adds the provided ApdexMetric data with the current
	 * @param  apdexMetric other data to add
	 */
	
	public void recordData(ApdexMetric apdexMetric) {
		super.recordData(apdexMetric);
		this.satisfied += apdexMetric.satisfied;
		this.tolerating += apdexMetric.tolerating;
		this.frustrated += apdexMetric.frustrated;
	}

	/**
	 * Converts the collected data to APDEX for further processing.
	 * Return 0 if the component is not executed even once in this duration.
	 * @return apdex for this duration
	 */
	public float getApdex() {
		// Tolerating responses count half, and the 2f keeps the division in float. For example, 6
		// satisfied, 2 tolerating and 10 in total give (6 + 1) / 10 = 0.7.
		return count == 0 ? 0 : (satisfied + (tolerating / 2f)) / count;
	}

	/**
	 * To write the collected data in JSON Format
	 * @param out
	 */
	@Override
	public void writeJSONString(Writer out) throws IOException {
		JSONArray.writeJSONString(getDataInList(), out);
	}

	@Override
	protected List getDataInList() {

		List dataList;
		// responseTime, minRT, maxRT, count, apdex, satisfied, tolerating, frustrated, errorCount
		Number[] n = new Number[]{responseTime, (minRT == Long.MAX_VALUE ? 0 : minRT), maxRT, count, getApdex(), (long) satisfied, (long) tolerating, (long) frustrated, errorCount};
		dataList = new ArrayList(5);
		dataList.add(Arrays.asList(n));
		Map<String, Object> sack=new LinkedHashMap<String, Object>();
		// The sack is added to the list before it is filled; the calls that follow put into that
		// same map, so their data still appears.
		dataList.add(super.getComponentMetricDataInMap(sack));
		super.getLogCountDataInMap(sack);
		super.getHttpMetricDataInMap(sack);
		super.getResourceConsumptionDataInMap(sack);
		return dataList;
	}

	@Override
	public String toString() {
		return JavaAgentUtil.listToString(getDataInList());
	}
}
