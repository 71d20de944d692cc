/*
 * Keeps one process-wide cache of DBPointcutProperties, filled lazily on first request and shared
 * across threads through a ConcurrentHashMap whose entries are never removed.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBPointcutProperties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shares one immutable DBPointcutProperties per class, method and component, so the JDBC
 * definitions do not build one per call.
 */
public class PointcutPropertiesPoolService {
    private static final Map<String, DBPointcutProperties> DB_POINTCUTS = new ConcurrentHashMap<String, DBPointcutProperties>();

    public static DBPointcutProperties getOrCreateDBPointcutProperties(String className, String methodName, Component component) {
        String key = className + '.' + methodName + '#' + component;
        DBPointcutProperties properties = DB_POINTCUTS.get(key);
        if (properties == null) {
            properties = new DBPointcutProperties(className, methodName, component);
            // Two threads can both miss the get; putIfAbsent keeps whichever instance landed first
            // and the other thread drops its own, so every caller of one key receives the same
            // object.
            DBPointcutProperties earlier = DB_POINTCUTS.putIfAbsent(key, properties);
            properties = earlier != null ? earlier : properties;
        }
        return properties;
    }
}
