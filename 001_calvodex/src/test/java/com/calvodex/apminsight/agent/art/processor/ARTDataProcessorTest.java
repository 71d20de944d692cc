/*
 * Checks that a woven checkout, run with ART on against a local collector process, sends span data
 * in which the root checkout span, with no parent, comes before a pay span that names a parent.
 */
package com.calvodex.apminsight.agent.art.processor;

import com.calvodex.apminsight.agent.AgentTestSupport;
import com.calvodex.apminsight.agent.StandIns;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ARTDataProcessorTest {

    @Test
    void transactionBringsSpanDataWithItsCalls(@TempDir File collector) throws Exception {
        AgentTestSupport.start();
        String host = StandIns.useCollector(collector);
        StandIns.set("art.enabled", "true");
        try {
            StandIns.checkoutAndDispatch(() -> StandIns.stored(collector, "span_data").contains("Shop.checkout"));
        } finally {
            // Restores the collector address and turns ART off even on failure, because these
            // settings live on the shared agent config.
            StandIns.set("apm.host", host, "art.enabled", "false");
        }
        String sent = StandIns.stored(collector, "span_data");
        // The root span (no parent) first, the call it made later, under a parent.
        assertTrue(Pattern.compile("\\{\"si\":\"\\w+\",\"ar\":[^}]*\"fn\":\"com.example.Shop.checkout\".*"
                + "\\{\"si\":\"\\w+\",\"psi\":\"\\w+\"[^}]*\"fn\":\"com.example.Shop.pay\"").matcher(sent).find(), sent);
    }
}
