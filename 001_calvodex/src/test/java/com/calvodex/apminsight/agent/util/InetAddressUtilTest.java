package com.calvodex.apminsight.agent.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class InetAddressUtilTest {

    // Address forms that trackers hand to SpanInfo: host:port, socket address, URL, IPv6.
    @Test
    void splitsServerAddressesIntoHostAndPort() {
        assertEquals("db.local:5432", InetAddressUtil.standardizeServerAddress("db.local:5432"));
        assertEquals("cache:6379", InetAddressUtil.standardizeServerAddress("cache/10.0.0.5:6379"));
        assertEquals("api.local:8443", InetAddressUtil.standardizeServerAddress("https://api.local:8443/v1/orders"));
        assertEquals("broker", InetAddressUtil.standardizeServerAddress("broker"));
        assertEquals(8443, InetAddressUtil.getPort("api.local:8443"));
        assertEquals("api.local", InetAddressUtil.getHostName("api.local:8443"));
        assertEquals(-1, InetAddressUtil.getPort("broker"));
        assertEquals("::1", InetAddressUtil.getHostName("[::1]:9092"));
        assertEquals(9092, InetAddressUtil.getPort("[::1]:9092"));
        assertEquals(-1, InetAddressUtil.getPort("fe80::1"));
        assertEquals("fe80::1", InetAddressUtil.getHostName("fe80::1"));
    }
}
