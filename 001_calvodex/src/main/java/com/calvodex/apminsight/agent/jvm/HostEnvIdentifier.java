package com.calvodex.apminsight.agent.jvm;

import com.calvodex.apminsight.agent.util.StringUtils;

/**
 * The hosting environment, from the environment variables AppNameDetector reads: "OPENSHIFT",
 * "KUBERNETES", "AZURE" or "UNKNOWN". OpenShift is tested first, since its pods are Kubernetes pods
 * too.
 */
public class HostEnvIdentifier {
    private static final String HOST_TYPE = identify();

    public static String getActualHostType() {
        return HOST_TYPE;
    }

    private static String identify() {
        if (isSet("KUBERNETES_DEPLOYMENT_NAME")) {
            return "OPENSHIFT";
        }
        if (isSet("APMINSIGHT_ENV_WORKLOAD_NAME") || (isSet("KUBERNETES_SERVICE_HOST") && isSet("HOSTNAME"))) {
            return "KUBERNETES";
        }
        if (isSet("APPSETTING_WEBSITE_SITE_NAME") || isSet("WEBSITE_SITE_NAME")) {
            return "AZURE";
        }
        return "UNKNOWN";
    }

    private static boolean isSet(String env) {
        return !StringUtils.isEmptyString(System.getenv(env));
    }
}
