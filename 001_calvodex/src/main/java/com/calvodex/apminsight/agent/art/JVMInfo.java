/*
 * Wraps one JVM metric for sending. The constructor unwraps the metric's data as a JvmMetric. Each
 * serialisation nests jvmMetric.getData() under jvm.value with data=true, next to the default
 * context's application info inside the apm envelope.
 */
package com.calvodex.apminsight.agent.art;

import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.metrics.JvmMetric;
import com.calvodex.apminsight.agent.metrics.Metric;
import com.calvodex.org.json.simple.JSONObject;
import com.calvodex.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class JVMInfo implements ARTConstants, JSONStreamAware {

    private JvmMetric jvmMetric;

    public JVMInfo(Metric jvmMetric) {
        // The cast throws ClassCastException if the metric's data is not a JvmMetric. Only the
        // unwrapped data object is kept, not the Metric itself.
        this.jvmMetric = ((JvmMetric) jvmMetric.getMetricData());
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        JSONObject.writeJSONString(getFinalFormat(), out);
    }

    private Map getFinalFormat() {
        Map<String, Object> jvm = new HashMap<>();
        jvm.put(DATA, true);
        // getData is called on every serialisation rather than once at construction.
        jvm.put(VALUE, jvmMetric.getData());

        Map<String, Object> data = new HashMap<>();
        data.put(DATA, true);
        // The application info is looked up from the default context each time, like AppParamInfo
        // and DependenciesInfo.
        data.put(APPLICATION_INFO, ContextInfoManager.getInstance().getDefaultContextInfo().getAppInfo());
        data.put(JVM_INFO, jvm);

        Map<String, Object> finalData = new HashMap<>();
        finalData.put(APM, data);
        return finalData;
    }

    @Override
    public String toString() {
        return getFinalFormat().toString();
    }
}
