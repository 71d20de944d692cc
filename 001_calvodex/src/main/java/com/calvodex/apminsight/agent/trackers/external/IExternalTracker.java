package com.calvodex.apminsight.agent.trackers.external;

/**
 * A tracker of a call to another server (database, broker, HTTP or gRPC service).
 */
public interface IExternalTracker {

    /**
     * The server as "host:port" (or a form InetAddressUtil standardizes to it); null when unknown.
     */
    String getServerAddress();
}
