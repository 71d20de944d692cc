package com.calvodex.apminsight.agent.instrumentation.interceptor.cache;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.db.DatabaseTracker;

import java.util.Collection;

/**
 * memcached through spymemcached's MemcachedClient: its reading calls, which wait for the reply,
 * and its storing calls, which queue the operation and return its future. Each is tracked by the
 * method's name at the client's first server. The async* calls are left out: the
 * reading calls make them, and a collapsed tracker would keep only their queueing time.
 */
public class MemcachedInterceptorDefinition extends DBInterceptorDefinition {

    public MemcachedInterceptorDefinition() {
        super(MemcachedInterceptorDefinition.class.getName(),
                new ClassMatcher("net/spy/memcached/MemcachedClient"),
                null,
                new MethodMatcher("/get|gets|getBulk|getAndTouch|set|add|replace|append|prepend|cas|delete|touch|incr|decr/", "/.*/")
        );
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        if (!SequenceSpace.SEQUENCE_BOOK.get().isActiveTransaction()) {
            feedToStackTraceStore();
            return null;
        }
        Object nodes = DatabaseTracker.canCaptureHost() ? DatabaseTracker.invoke(DatabaseTracker.invoke(thisObj, "getNodeLocator"), "getAll") : null;
        Object node = nodes instanceof Collection && !((Collection<?>) nodes).isEmpty() ? ((Collection<?>) nodes).iterator().next() : null;
        return new DatabaseTracker(new BasicPointcutProperties(className, methodName, Component.MEMCACHED), methodName, DatabaseTracker.toAddress(DatabaseTracker.invoke(node, "getSocketAddress")));
    }
}
