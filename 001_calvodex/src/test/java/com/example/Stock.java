/*
 * restock is marked as a root transaction and reaches the probe only through count, one method
 * deeper.
 */
package com.example;

import com.calvodex.apminsight.agent.api.ApmRootTracker;
import com.calvodex.apminsight.agent.api.ApmTracker;

/**
 * An annotated application class that JavaAgentAPIHandlerTest weaves.
 */
@ApmTracker(component = "Stock")
public class Stock {
    @ApmRootTracker(txnName = "restock")
    public void restock(Runnable probe) {
        count(probe);
    }

    public void count(Runnable probe) {
        probe.run();
    }
}
