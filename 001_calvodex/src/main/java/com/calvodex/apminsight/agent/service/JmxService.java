package com.calvodex.apminsight.agent.service;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.api.CustomMetric;
import com.calvodex.apminsight.agent.jmx.CustomJmxExtension;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Map;

/**
 * Reads the MBean attributes named in jmx_extensions.conf each JVM poll and records the numeric
 * ones as custom metric averages, so they go out with the minute's app parameters.
 */
public class JmxService {

    private static final JmxService INSTANCE = new JmxService();

    private JmxService() {
    }

    public static JmxService getInstance() {
        return INSTANCE;
    }

    /**
     * The config listener loads the file only when it changes later, so the present one is read
     * here.
     */
    public void initialize() {
        File instanceDir = JavaAgent.getInstance().getAgentConfig().getInstanceDir();
        if (instanceDir != null) {
            CustomJmxExtension.getInstance().initialize(new File(instanceDir, "jmx_extensions.conf"));
        }
    }

    public void processJmxExtensions() {
        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        for (Map.Entry<String, String[]> entry : CustomJmxExtension.getInstance().getExtensions().entrySet()) {
            try {
                String attribute = entry.getValue()[1];
                int dot = attribute.indexOf('.');
                Object value = mBeanServer.getAttribute(new ObjectName(entry.getValue()[0]), dot > 0 ? attribute.substring(0, dot) : attribute);
                if (dot > 0 && value instanceof CompositeData) {
                    value = ((CompositeData) value).get(attribute.substring(dot + 1));
                }
                if (value instanceof Number) {
                    CustomMetric.average(entry.getKey(), ((Number) value).doubleValue());
                } else {
                    JavaAgent.logger.debug("[JMX] {} is not numeric: {}", entry.getKey(), value);
                }
            } catch (Exception e) {
                JavaAgent.logger.debug("[JMX] Unable to read {}: {}", entry.getKey(), e.getMessage());
            }
        }
    }
}
