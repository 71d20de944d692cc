package com.calvodex.apminsight.agent.smart;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.config.ApplicationConfig;
import com.calvodex.apminsight.agent.context.ContextInfoManager;

import java.util.Properties;

/**
 * Lowers the agent's overhead while the JVM is short of memory or CPU: when the heap use or the CPU
 * use goes above its threshold (both in percent), every context listens to half as many
 * transactions as configured (the sampling factors are doubled, at least 2). Once both readings are
 * back at or below their thresholds, the configured factors return.
 */
public class SmartSampler {

    private static final String WEB_SAMPLING_KEY = "webtransaction.sampling.factor";
    private static final String BG_SAMPLING_KEY = "bgtransaction.sampling.factor";
    /**
     * The configured web and background factors while they are raised; null otherwise.
     */
    private static short[] configuredFactors = null;

    public void check(Object memoryUsed, Object cpuUtil, Object memoryThreshold, Object cpuThreshold) {
        boolean exceeded = ((Number) memoryUsed).doubleValue() > ((Number) memoryThreshold).doubleValue()
                || ((Number) cpuUtil).doubleValue() > ((Number) cpuThreshold).doubleValue();
        synchronized (SmartSampler.class) {
            if (exceeded && configuredFactors == null) {
                ApplicationConfig config = ContextInfoManager.getInstance().getDefaultContextInfo().getConfig();
                configuredFactors = new short[]{config.getWebSeqConfig().getSamplingFactor(), config.getBackgroundSeqConfig().getSamplingFactor()};
                setSamplingFactors(Math.max(2, configuredFactors[0] * 2), Math.max(2, configuredFactors[1] * 2));
                JavaAgent.logger.info("[SmartSampler] Memory used {}% or CPU used {}% above threshold; sampling raised.", memoryUsed, cpuUtil);
            } else if (!exceeded && configuredFactors != null) {
                setSamplingFactors(configuredFactors[0], configuredFactors[1]);
                configuredFactors = null;
                JavaAgent.logger.info("[SmartSampler] Memory used {}% and CPU used {}% within thresholds; sampling restored.", memoryUsed, cpuUtil);
            }
        }
    }

    private static void setSamplingFactors(int webFactor, int bgFactor) {
        Properties factors = new Properties();
        factors.put(WEB_SAMPLING_KEY, String.valueOf(webFactor));
        factors.put(BG_SAMPLING_KEY, String.valueOf(bgFactor));
        ContextInfoManager.getInstance().updateAllContextsConfig(factors);
    }
}
