/*
 * Wraps each matched send or receive in a MessagingTracker tagged as ActiveMQ, optionally with the
 * broker address read reflectively from the client's session connection. Only reading the address
 * depends on the agent config, and a failure there is logged and leaves the tracker without an
 * address.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.messaging;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.db.DatabaseTracker;
import com.calvodex.apminsight.agent.trackers.messaging.MessagingTracker;
import com.calvodex.org.apache.logging.log4j.Level;


/**
 * Traces ActiveMQ (JMS client) producer sends and consumer receives as messaging calls. The send
 * overloads call one another; only the outermost is tracked (MessagingTracker takes no children).
 */
public class ActiveMQInterceptorDefinition extends TracingInterceptorDefinition {

    public ActiveMQInterceptorDefinition() {
        // The producer matcher takes the support class and its subclasses, the consumer matcher
        // only the exact consumer class; the null descriptors leave the overload open, and the
        // (String) casts pick the single-descriptor MethodMatcher constructor, since a bare null
        // would be ambiguous with the String[] one.
        super(ActiveMQInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new ClassTypeMatcher("org/apache/activemq/ActiveMQMessageProducerSupport"),
                        new ClassMatcher("org/apache/activemq/ActiveMQMessageConsumer")),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("send", (String) null),
                        new MethodMatcher("receive", (String) null),
                        new MethodMatcher("receiveNoWait", (String) null)));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object clientObj, Object[] args) {
        String serverInfo = null;
        // Host details are read only when the agent config allows them for external calls;
        // otherwise serverInfo stays null.
        if (JavaAgent.getInstance().agentConfig.canCaptureHostDetailsForExtCalls()) {
            serverInfo = extractServerInfo(clientObj);
        }
        return new MessagingTracker(serverInfo, new BasicPointcutProperties(className, methodName, Component.ACTIVEMQ), clientObj, args);
    }

    /**
     * The broker address of the client's session connection, "tcp://127.0.0.1:61616" given as
     * "127.0.0.1:61616".
     */
    private String extractServerInfo(Object clientObj) {
        try {
            // session is read from a field of the producer or consumer; from it the chain session,
            // connection, transport leads to the remote address.
            Object session = DatabaseTracker.field(clientObj, "session");
            Object connection = session.getClass().getMethod("getConnection").invoke(session);
            Object transport = connection.getClass().getMethod("getTransport").invoke(connection);
            String address = (String) transport.getClass().getMethod("getRemoteAddress").invoke(transport);
            int scheme = address.indexOf("://");
            return scheme < 0 ? address : address.substring(scheme + 3);
        } catch (Throwable t) {
            // Any failure along the chain, a null link or a missing method among them, is caught
            // as Throwable and logged, so tracking goes on with a null address.
            JavaAgent.logger.log(Level.WARN, "[ActiveMQ] Couldn't extract broker address", t);
        }
        return null;
    }
}
