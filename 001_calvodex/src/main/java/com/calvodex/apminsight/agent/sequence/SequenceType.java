package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.metric.MetricConstants;

/**
 * Kind of transaction, with the prefix of its metric namespace.
 */
public enum SequenceType {

    WEB_HTTP(MetricConstants.HTTP_TRANSACTION),
    BACKGROUND(MetricConstants.BG_TXN);

    private final String namespacePrefix;

    SequenceType(String namespacePrefix) {
        this.namespacePrefix = namespacePrefix;
    }

    public String getSequenceNamespacePrefix() {
        return namespacePrefix;
    }
}
