package com.calvodex.apminsight.agent.jvm;

import java.io.File;

public class EnvironmentIdentifier {
    /**
     * System properties that an application server sets at its start, with the server's name.
     */
    private static final String[][] APP_SERVER_PROPERTIES = {
            {"catalina.home", "TOMCAT"}, {"jboss.home.dir", "JBOSS"}, {"jetty.home", "JETTY"},
            {"weblogic.Name", "WEBLOGIC"}, {"wlp.install.dir", "WEBSPHERE"}, {"was.install.root", "WEBSPHERE"},
            {"com.sun.aas.instanceRoot", "GLASSFISH"}, {"resin.home", "RESIN"}};
    /**
     * Main classes of servers started without those properties (sun.java.command).
     */
    private static final String[][] APP_SERVER_MAIN_CLASSES = {
            {"org.apache.catalina.startup.Bootstrap", "TOMCAT"}, {"org.jboss.modules.Main", "JBOSS"},
            {"org.eclipse.jetty.", "JETTY"}, {"weblogic.Server", "WEBLOGIC"}};

    /**
     * The application server's name in capitals, or "UNKNOWN".
     */
    public static String getAppServer() {
        for (String[] hint : APP_SERVER_PROPERTIES) {
            if (System.getProperty(hint[0]) != null) {
                return hint[1];
            }
        }
        String command = System.getProperty("sun.java.command", "");
        for (String[] hint : APP_SERVER_MAIN_CLASSES) {
            if (command.startsWith(hint[0])) {
                return hint[1];
            }
        }
        return "UNKNOWN";
    }

    /**
     * The host type sent at connect: the hosting environment when known, "DOCKER" inside a Docker
     * container, else null.
     */
    public static String getHostType() {
        String hostType = HostEnvIdentifier.getActualHostType();
        if (!"UNKNOWN".equals(hostType)) {
            return hostType;
        }
        return new File("/.dockerenv").exists() ? "DOCKER" : null;
    }
}
