package com.calvodex.apminsight.agent.instrumentation.interceptor;

import com.calvodex.apminsight.agent.components.Component;

/**
 * Pointcut properties of an outgoing HTTP call (component HTTP CALL).
 */
public class HttpClientPointcutProperties extends BasicPointcutProperties {

    public HttpClientPointcutProperties(String className, String methodName) {
        super(className, methodName, Component.HTTP_CALL);
    }
}
