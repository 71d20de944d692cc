/*
 * Calls SmartSampler.check three times with thresholds of 80 and reads the web sequence sampling
 * factor of the default context after the second and third calls. For example, a configured factor
 * of 1 is expected to become 2 and a factor of 3 to become 6, and the last call, within both
 * thresholds, brings it back to the configured value.
 */
package com.calvodex.apminsight.agent.smart;

import com.calvodex.apminsight.agent.AgentTestSupport;
import com.calvodex.apminsight.agent.config.AbstractSequenceConfig;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SmartSamplerTest {

    // Above a threshold the sampling factor is raised once; within both it returns to the configured one.
    @Test
    void samplingRaisedWhileOverThresholdAndRestoredAfter() throws Exception {
        AgentTestSupport.start();
        AbstractSequenceConfig web = ContextInfoManager.getInstance().getDefaultContextInfo().getConfig().getWebSeqConfig();
        short configured = web.getSamplingFactor();
        new SmartSampler().check(95f, 10f, 80, 80);
        // This second call is over the threshold on its second value, but the factor is still
        // expected to be doubled only once.
        new SmartSampler().check(50f, 90f, 80, 80);
        assertEquals(Math.max(2, configured * 2), web.getSamplingFactor());
        new SmartSampler().check(50f, 10f, 80, 80);
        assertEquals(configured, web.getSamplingFactor());
    }
}
