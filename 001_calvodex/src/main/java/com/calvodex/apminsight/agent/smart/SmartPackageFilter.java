package com.calvodex.apminsight.agent.smart;

/**
 * Tells the agent's, the JDK's and common framework and server classes from the application's own,
 * so filtered stack traces show the application's frames.
 */
public class SmartPackageFilter {

    private static final SmartPackageFilter INSTANCE = new SmartPackageFilter();

    private static final String[] EXCLUDED_PACKAGES = {"com.calvodex.apminsight.agent.", "com.calvodex.org.",
            "java.", "javax.", "jakarta.", "sun.", "com.sun.", "jdk.", "org.apache.", "org.springframework.", "org.eclipse.jetty.",
            "io.netty.", "io.undertow.", "io.vertx.", "io.micronaut.", "io.quarkus.", "reactor.", "org.hibernate.", "org.glassfish.",
            "org.jboss.", "com.mysql.", "org.mariadb.", "org.postgresql.", "oracle.jdbc.", "com.zaxxer.", "com.mchange.",
            "kotlin.", "scala.", "groovy.", "org.codehaus.groovy."};

    public static SmartPackageFilter getInstance() {
        return INSTANCE;
    }

    public boolean isExcludedPackage(String className) {
        for (String excludedPackage : EXCLUDED_PACKAGES) {
            if (className.startsWith(excludedPackage)) {
                return true;
            }
        }
        return false;
    }
}
