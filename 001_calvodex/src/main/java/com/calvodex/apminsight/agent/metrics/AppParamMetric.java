/*
 * Collects application parameter values per key in one map, capped by the configured custom metric
 * store size. With the data exporter enabled, each key holds a list of every raw value. Otherwise
 * a "sum" key holds a running Double and an "average" key holds a ResponseTimeMetric.
 * Serialization wraps the whole map as the only element of a one-element list.
 */
package com.calvodex.apminsight.agent.metrics;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.util.JavaAgentUtil;
import com.calvodex.org.json.simple.JSONArray;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.calvodex.apminsight.agent.metric.MetricConstants.*;

public class AppParamMetric implements MetricData {
    private JavaAgentConfig agentConfig = JavaAgent.getInstance().getAgentConfig();
    Map<String, Object> parameters = new HashMap<>();

    public void recordData(String key, Double value, String type) {
        // The size check runs before the key lookup, so once the map is full, even values for keys
        // already present are dropped.
        if(parameters.size() < agentConfig.getMaxCustomMetricStoreSize()) {
			if(agentConfig.isDataExporterEnabled()) {
				Object rawData = parameters.get(key);
				if(rawData == null) {
					rawData = new ArrayList<Double>();
					parameters.put(key, rawData);
				}
				((List) rawData).add(value);
			} else {
				// Types other than sum and average are ignored; a null type throws here when the
				// exporter is off.
				if(type.equals(AP_METRIC_NAME_SUM)) {
					recordIncrementCounter(key, value);
				} else if(type.equals(AP_METRIC_NAME_AVERAGE)) {
					recordAverage(key, value);
				}
			}
		} else {
			JavaAgent.logger.debug("Dropping App param attribute: '" + key + "'. Custom metric store size limit reached. Current limit = "+
					JavaAgent.getInstance().agentConfig.getMaxCustomMetricStoreSize());
		}
    }

	private void recordIncrementCounter(String key, Double value) {
		try {
			Object oldValue = parameters.get(key);
			// Example: 2.5 then 1.5 under one key stores 4.0. If the key already holds a list or a
			// ResponseTimeMetric, the cast fails and the failure is only logged.
			parameters.put(key, oldValue == null ? value : (double) oldValue + value);
		} catch(Exception e) {
        	JavaAgent.logger.warn("Error recording increment counter. Exception: "+e.getMessage());
		}
	}

    public int getMetricSize() {
        return parameters.size();
    }

	private void recordAverage(String key, Double value) {
		try {
			ResponseTimeMetric oldValue = (ResponseTimeMetric) parameters.get(key);
			if(oldValue == null) {
				oldValue = new ResponseTimeMetric();
				parameters.put(key, oldValue);
			}
			// The value is truncated to a long before it is recorded, so 2.9 counts as 2.
			oldValue.recordData(value.longValue());
		} catch(Exception e) {
			JavaAgent.logger.warn("Error recording average App Parameter metric. Exception: " + e.getMessage());
		}
	}

	private List getDataInList() {
        List<Object> data = new ArrayList<Object>(1);
        data.add(Arrays.asList(new Object[]{parameters}));
        return data;
    }

    public Map<String, Object> getData() {
		// Returns the live map itself, so callers see, and can change, the stored aggregates.
		return parameters;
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
