package com.calvodex.apminsight.agent.metrics;

import com.calvodex.apminsight.agent.metric.MetricConstants;

/**
 * Context, namespace and name of a metric. Equality and hashing go through the getters, so a
 * subclass that overrides one is compared by what it returns.
 */
public class MetricName {

    private final String contextName;
    private final String nameSpace;
    private final String name;

    public MetricName(String contextName, String nameSpace, String name) {
        this.contextName = contextName;
        this.nameSpace = nameSpace;
        this.name = name;
    }

    public String getContextName() {
        return contextName;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MetricName && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return getContextName() + MetricConstants.SPLITTER + getNameSpace() + MetricConstants.SPLITTER + getName();
    }
}
