package com.calvodex.apminsight.agent.util;

import java.net.InetAddress;

public class HostNameUtil {
    private static volatile String localhostName;
    private static volatile String fqdn;

    /**
     * The machine's own name as the OS gives it (HOSTNAME or COMPUTERNAME), else the local host name.
     */
    public static String getActualHostname() {
        String name = System.getenv("HOSTNAME");
        if (StringUtils.isEmptyString(name)) {
            name = System.getenv("COMPUTERNAME");
        }
        return StringUtils.isEmptyString(name) ? getLocalhostName() : name.trim();
    }

    /**
     * The local host's name as resolved by the JVM; "localhost" if it cannot be resolved.
     */
    public static String getLocalhostName() {
        if (localhostName == null) {
            try {
                localhostName = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                localhostName = "localhost";
            }
        }
        return localhostName;
    }

    public static String getFQDN() {
        if (fqdn == null) {
            try {
                fqdn = InetAddress.getLocalHost().getCanonicalHostName();
            } catch (Exception e) {
                fqdn = getLocalhostName();
            }
        }
        return fqdn;
    }
}
