package com.calvodex.apminsight.agent.instrumentation.interceptor.cache;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.db.DatabaseTracker;

/**
 * Redis through Jedis (4.x on): every command, from Jedis and its pooled and cluster clients,
 * runs as one executeCommand on a connection, which sends it and reads the reply. It is tracked
 * with the command's name ("GET") at the connection's host and port.
 */
public class RedisInterceptorDefinition extends DBInterceptorDefinition {

    public RedisInterceptorDefinition() {
        super(RedisInterceptorDefinition.class.getName(),
                new ClassMatcher("redis/clients/jedis/Connection"),
                null,
                new MethodMatcher("executeCommand", "/\\(Lredis/clients/jedis/.*/")
        );
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        if (!SequenceSpace.SEQUENCE_BOOK.get().isActiveTransaction()) {
            feedToStackTraceStore();
            return null;
        }
        // A CommandObject holds CommandArguments, which hold the ProtocolCommand.
        Object command = args[0];
        if (command.getClass().getSimpleName().equals("CommandObject")) {
            command = DatabaseTracker.invoke(command, "getArguments");
        }
        if (command != null && command.getClass().getSimpleName().equals("CommandArguments")) {
            command = DatabaseTracker.invoke(command, "getCommand");
        }
        Object hostAndPort = DatabaseTracker.canCaptureHost() ? DatabaseTracker.invoke(thisObj, "getHostAndPort") : null;
        return new DatabaseTracker(new BasicPointcutProperties(className, methodName, Component.REDIS), String.valueOf(command), hostAndPort != null ? hostAndPort.toString() : null);
    }
}
