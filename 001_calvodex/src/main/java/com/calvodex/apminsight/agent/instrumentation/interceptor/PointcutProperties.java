package com.calvodex.apminsight.agent.instrumentation.interceptor;

import com.calvodex.apminsight.agent.components.Component;

/**
 * What a tracker records about the intercepted method: its class (JVM internal name), its name and
 * the component it reports as.
 */
public interface PointcutProperties {
    Component getComponent();

    /**
     * "class.method", e.g. "com/example/Shop.checkout".
     */
    String getSignature();

    String getInterceptedClassName();

    String getInterceptedMethodName();
}
