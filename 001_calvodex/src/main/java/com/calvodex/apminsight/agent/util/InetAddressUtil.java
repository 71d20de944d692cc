package com.calvodex.apminsight.agent.util;

import java.net.InetAddress;

/**
 * Splits server addresses of the form host[:port] ("[v6addr]:port" for IPv6).
 */
public class InetAddressUtil {

    /**
     * Reduces a server address to host[:port]: a leading "scheme://" and any path are dropped, and
     * the "name/ip:port" form of a socket address gives "name:port".
     */
    public static String standardizeServerAddress(String address) {
        if (address == null) {
            return null;
        }
        String addr = address.trim();
        int schemeEnd = addr.indexOf("://");
        if (schemeEnd >= 0) {
            addr = addr.substring(schemeEnd + 3);
        }
        int slash = addr.indexOf('/');
        if (slash < 0) {
            return addr;
        }
        String head = addr.substring(0, slash);
        String rest = addr.substring(slash + 1);
        int restEnd = rest.indexOf('/');
        rest = restEnd >= 0 ? rest.substring(0, restEnd) : rest;
        if (head.isEmpty()) {
            return rest;
        }
        int port = getPort(rest);
        if (head.indexOf(':') < 0 && port != -1) {
            return head + ":" + port;
        }
        return head;
    }

    /**
     * -1 when the address has no port.
     */
    public static int getPort(String address) {
        int sep = getPortSeparator(address);
        if (sep < 0) {
            return -1;
        }
        try {
            return Integer.parseInt(address.substring(sep + 1).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static String getHostName(String address) {
        if (address == null) {
            return null;
        }
        int sep = getPortSeparator(address);
        String host = sep < 0 ? address : address.substring(0, sep);
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        return host.trim();
    }

    /**
     * The host's IP address; the host itself when it cannot be resolved.
     */
    public static String getIPAddress(String address) {
        String host = getHostName(address);
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            return host;
        }
    }

    /**
     * Index of the ':' before the port, or -1. An unbracketed address with several ':' is a bare
     * IPv6 address without port.
     */
    private static int getPortSeparator(String address) {
        if (address == null) {
            return -1;
        }
        int last = address.lastIndexOf(':');
        if (last < 0 || (address.indexOf(':') != last && !address.startsWith("["))) {
            return -1;
        }
        return address.lastIndexOf(']') > last ? -1 : last;
    }
}
