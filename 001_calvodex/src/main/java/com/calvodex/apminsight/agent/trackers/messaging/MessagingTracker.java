package com.calvodex.apminsight.agent.trackers.messaging;

import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.external.IExternalTracker;

/**
 * A message sent to or taken from a broker (Kafka, RabbitMQ, ActiveMQ), counted for its component
 * under the broker's "host:port" when known.
 */
public class MessagingTracker extends DefaultTracker implements IExternalTracker {

    private final Object clientObj;

    private String serverAddress;

    public MessagingTracker(String serverAddress, BasicPointcutProperties pointcutProperties, Object clientObj, Object[] args) {
        super(pointcutProperties, clientObj, args);
        this.serverAddress = serverAddress;
        this.clientObj = clientObj;
    }

    public Object getClientObj() {
        return clientObj;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    /**
     * Client wrappers delegate to the client of the same call (RabbitMQ's recovering channel, the
     * overloads of a send), which must not count as a second message.
     */
    @Override
    public boolean isLeafTracker() {
        return true;
    }
}
