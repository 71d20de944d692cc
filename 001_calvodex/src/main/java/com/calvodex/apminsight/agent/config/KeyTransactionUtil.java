package com.calvodex.apminsight.agent.config;

import com.calvodex.apminsight.agent.JavaAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Key transactions from the collector's "transaction_specific_config": a list of maps, each with
 * "transaction.name" (the transaction's name as it is reported) and the settings that differ for
 * it (for example "capture.all.traces", "apdex.threshold", "webtransaction.sampling.factor").
 */
public class KeyTransactionUtil {

    private static volatile Map<String, ApplicationConfig> keyTransactions = new HashMap<String, ApplicationConfig>();

    /**
     * Replaces every key transaction; each config is the agent's settings overlaid with the entry.
     */
    public static void initialize(List keyTxnConfigs) {
        Map<String, ApplicationConfig> configs = new HashMap<String, ApplicationConfig>();
        for (Object entry : keyTxnConfigs) {
            Map txnConfig = (Map) entry;
            Object name = txnConfig.get("transaction.name");
            if (name == null) {
                continue;
            }
            Map<String, Object> settings = new HashMap<String, Object>((Map) JavaAgent.getInstance().getAgentConfig().getProperties());
            settings.putAll(txnConfig);
            configs.put(name.toString(), new ApplicationConfig(settings));
        }
        keyTransactions = configs;
        JavaAgent.logger.info("Key transactions configured: {}", configs.keySet());
    }

    /**
     * The key transaction's config, or null when the name is not a key transaction.
     */
    public static ApplicationConfig ifKeyTxnGetConfig(String sequenceName) {
        return sequenceName == null ? null : keyTransactions.get(sequenceName);
    }

    static int getKeyTransactionCount() {
        return keyTransactions.size();
    }
}
