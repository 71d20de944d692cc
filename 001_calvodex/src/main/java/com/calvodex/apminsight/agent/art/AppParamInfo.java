/*
 * Builds the app-parameter payload from a list of metrics. The constructor flattens each metric
 * into a name-to-data entry. Serialisation nests those entries, with data=true, under
 * app_parameters, next to the default context's application info inside the apm envelope.
 */
package com.calvodex.apminsight.agent.art;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.metrics.AppParamMetric;
import com.calvodex.apminsight.agent.metrics.Metric;
import com.calvodex.org.json.simple.JSONObject;
import com.calvodex.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppParamInfo implements ARTConstants, JSONStreamAware {

	Map<String, Object> data = new HashMap<>();

	public AppParamInfo(List<Metric> appParams) {
		for(Metric metric : appParams) {
			// Each metric's data is cast to AppParamMetric, so any other data type throws
			// ClassCastException. When two metrics share a name, only the last one's data is kept.
			data.put(metric.getMetricName().getName(), ((AppParamMetric)metric.getMetricData()).getData());
		}
		JavaAgent.logger.debug("AppParamInfo initialized with {} app params", data.size());
	}

	@Override
	public void writeJSONString(Writer out) throws IOException {
		JSONObject.writeJSONString(getFinalFormat(), out);
	}

	private Map getFinalFormat() {
		Map<String, Object> appParams = new HashMap<>();
		appParams.put(DATA, true);
		// Entries are added after the DATA flag, so a parameter named "data" would replace the
		// true flag.
		appParams.putAll(data);

		// This local map shadows the field from here on. The field was already copied into
		// appParams above.
		Map<String, Object> data = new HashMap<>();
		data.put(DATA, true);
		// The application info is looked up from the default context each time this runs, not at
		// construction.
		data.put(APPLICATION_INFO, ContextInfoManager.getInstance().getDefaultContextInfo().getAppInfo());
		data.put(APP_PARAMS_INFO, appParams);

		Map<String, Object> finalData = new HashMap<>();
		finalData.put(APM, data);
		return finalData;
	}

	public String toString() {
		return getFinalFormat().toString();
	}
}
