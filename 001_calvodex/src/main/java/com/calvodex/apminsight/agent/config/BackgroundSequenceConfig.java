/*
 * Binds the shared transaction settings to the "bgtransaction." prefix and loads them at
 * construction.
 */
package com.calvodex.apminsight.agent.config;

import java.util.Map;

/**
 * Settings of background transactions, keys "bgtransaction.*".
 */
public class BackgroundSequenceConfig extends AbstractSequenceConfig {

    public BackgroundSequenceConfig(Map<String, Object> config) {
        super("bgtransaction.");
        reInitialize(config);
    }
}
