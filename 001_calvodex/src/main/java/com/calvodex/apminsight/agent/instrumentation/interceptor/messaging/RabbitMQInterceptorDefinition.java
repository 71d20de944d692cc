/*
 * Traces publishes and single-message gets on any RabbitMQ Channel implementation as messaging
 * calls. getTracker builds a MessagingTracker marked as the RABBITMQ component. When host capture
 * is allowed, it also passes the broker address, read by reflection from the channel's connection.
 * Lookup failures are logged and give a null address, so the tracker is still created.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.messaging;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.messaging.MessagingTracker;
import com.calvodex.org.apache.logging.log4j.Level;

public class RabbitMQInterceptorDefinition extends TracingInterceptorDefinition {

    public RabbitMQInterceptorDefinition() {
        // Both basicPublish and basicGet are matched in two signatures each, one of which has an
        // extra leading int parameter.
        super(RabbitMQInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new InterfaceTypeMatcher("com/rabbitmq/client/Channel")),null,
                new ManyMethodMatcher(
                        new MethodMatcher("basicPublish", new String[]{
                                "(Ljava/lang/String;Ljava/lang/String;ZZLcom/rabbitmq/client/AMQP$BasicProperties;[B)V",
                                "(ILjava/lang/String;Ljava/lang/String;ZZLcom/rabbitmq/client/AMQP$BasicProperties;[B)V"
                        }),

                        new MethodMatcher("basicGet", new String[]{
                                "(Ljava/lang/String;Z)Lcom/rabbitmq/client/GetResponse;",
                                "(ILjava/lang/String;Z)Lcom/rabbitmq/client/GetResponse;"
                        })
                )
        );
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object clientObj, Object[] args) {
        String serverInfo = null;
        // Without permission to capture host details, the tracker gets a null address.
        if(JavaAgent.getInstance().agentConfig.canCaptureHostDetailsForExtCalls()) {
            serverInfo = extractServerInfo(clientObj);
        }
        // Anonymous subclass used only to report the RABBITMQ component.
        BasicPointcutProperties pointcutProperties = new BasicPointcutProperties(className,methodName){
            @Override
            public Component getComponent() {
                return Component.RABBITMQ;
            }
        };
        return new MessagingTracker(serverInfo, pointcutProperties, clientObj, args);
    }

    private String extractServerInfo(Object clientObj) {
        try {
            Object connection = clientObj.getClass().getMethod("getConnection").invoke(clientObj);
            String hostAddress;
            try {
                Object inetAddress = connection.getClass().getMethod("getAddress").invoke(connection);
                hostAddress = (String) inetAddress.getClass().getMethod("getHostAddress").invoke(inetAddress);
            } catch (NoSuchMethodException e) {
                // connections without getAddress expose the host name only
                hostAddress = (String) connection.getClass().getMethod("getHost").invoke(connection);
            }
            String hostPort = String.valueOf(connection.getClass().getMethod("getPort").invoke(connection));

            return hostAddress+":"+hostPort;
        } catch (Throwable t) {
            // Any reflection failure, including a connection lacking both getAddress and getHost,
            // is logged and yields null.
            JavaAgent.logger.log(Level.WARN, "[RabbitMQ] Couldn't extract broker address", t);
        }
        return null;
    }
}
