package com.calvodex.apminsight.agent.instrumentation.interceptor.db;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;

/**
 * Pointcut properties of a database call, carrying the database component.
 */
public class DBPointcutProperties extends BasicPointcutProperties {

    public DBPointcutProperties(String className, String methodName, Component component) {
        super(className, methodName, component);
    }
}
