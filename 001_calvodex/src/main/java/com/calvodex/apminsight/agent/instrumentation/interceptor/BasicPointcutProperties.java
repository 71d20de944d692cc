package com.calvodex.apminsight.agent.instrumentation.interceptor;

import com.calvodex.apminsight.agent.components.Component;

/**
 * Pointcut properties of one intercepted method. Without a component it reports as APP CODE;
 * definitions may subclass it to report another (see the messaging definitions).
 */
public class BasicPointcutProperties implements PointcutProperties {
    private final String className;
    private final String methodName;
    private final Component component;

    public BasicPointcutProperties(String className, String methodName) {
        this(className, methodName, Component.APP_CODE);
    }

    public BasicPointcutProperties(String className, String methodName, Component component) {
        this.className = className;
        this.methodName = methodName;
        this.component = component;
    }

    public Component getComponent() {
        return component;
    }

    public String getSignature() {
        return className + '.' + methodName;
    }

    public String getInterceptedClassName() {
        return className;
    }

    public String getInterceptedMethodName() {
        return methodName;
    }
}
