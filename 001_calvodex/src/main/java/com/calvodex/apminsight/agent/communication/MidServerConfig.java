package com.calvodex.apminsight.agent.communication;

/**
 * A mid server: an on-premise relay that the agent uses as its HTTP proxy to the collector.
 */
public class MidServerConfig {
    private final String host;
    private final int port;
    private final String protocol;

    public MidServerConfig(String host, int port, String protocol) {
        this.host = host;
        this.port = port;
        this.protocol = protocol == null || protocol.isEmpty() ? "http" : protocol;
    }

    public String getMidServerHost() {
        return host;
    }

    public int getMidServerPort() {
        return port;
    }

    public String getMidServerProtocol() {
        return protocol;
    }

    public String toBaseURL() {
        return protocol + "://" + host + ':' + port;
    }

    @Override
    public String toString() {
        return toBaseURL();
    }
}
