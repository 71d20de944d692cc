/*
 * Works out a default application name and monitor tags from the environment the JVM runs in.
 * identifyAppName tries hosting-platform environment variables first, then framework properties
 * and the jar named on the java command line, and returns an empty string if none gives a name.
 * setAppNamefromReqURL is a later fallback that sets a name only when none is configured. It
 * prefers a real request domain, then a name derived from the app server, then a random name. A
 * profile tag found along the way collects in the shared identifiedTags map.
 */
package com.calvodex.apminsight.agent.config;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.JavaAgentConstants;
import com.calvodex.apminsight.agent.jvm.EnvironmentIdentifier;
import com.calvodex.apminsight.agent.jvm.HostEnvIdentifier;
import com.calvodex.apminsight.agent.util.HostNameUtil;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.apminsight.agent.util.UUIDGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class AppNameDetector implements JavaAgentConstants{

    /**
     * Filled by the jar-name parsing, which uses putIfAbsent, and by addMonitorTagsfromSysProps,
     * which uses put. Either way, a Spring active profile ends up as the profile tag whichever
     * runs first.
     */
    private static Map<String,String> identifiedTags = new HashMap<>();

    public static String identifyAppName() {
        String identifiedAppName = getAppNameFromEnvs();
        if (!StringUtils.isEmptyString(identifiedAppName)) {
            return identifiedAppName;
        }
        identifiedAppName = getAppNamefromFrameworks();
        if (!StringUtils.isEmptyString(identifiedAppName)) {
            return identifiedAppName;
        }
        return "";
    }

    private static String getAppNameFromEnvs() {
        String envAppName = "";

        // Each platform branch compares against the detected host type. The Elastic Beanstalk
        // variable is checked only when none of the three host types matched.
        if(HostEnvIdentifier.getActualHostType().equals("KUBERNETES")){

            envAppName = System.getenv("APMINSIGHT_ENV_WORKLOAD_NAME");
            if(!StringUtils.isEmptyString(envAppName)){
                return envAppName;
            }

            //use pod name if workload name env is not available
            String podName=System.getenv("HOSTNAME");

            List<Integer> hyphenIndices = new ArrayList<>();

            // Records the position of every hyphen in the pod name.
            for (int i = 0; i < podName.length(); i++) {
                if (podName.charAt(i) == '-') {
                    hyphenIndices.add(i);
                }
            }
            // With at most two hyphens the whole pod name is kept, for example "web-0". Otherwise
            // the text before the second-to-last hyphen is used: "orders-api-7d9f8c6b5-x2k4p" has
            // hyphens at 6, 10 and 20, so the cut at 10 gives "orders-api".
            if(hyphenIndices.size() <= 2){
                envAppName= podName;
            }
            else{
                int podSuffixIndex = hyphenIndices.get(hyphenIndices.size()-2);
                envAppName = podName.substring(0,podSuffixIndex);
            }
        }
        else if(HostEnvIdentifier.getActualHostType().equals("AZURE")){
            envAppName = System.getenv("APPSETTING_WEBSITE_SITE_NAME");
            // Prefers the APPSETTING_ variable and falls back to the plain one when it is unset.
            envAppName = envAppName != null ? envAppName: System.getenv("WEBSITE_SITE_NAME");
        }
        else if(HostEnvIdentifier.getActualHostType().equals("OPENSHIFT")){
            envAppName = System.getenv("KUBERNETES_DEPLOYMENT_NAME");
        }

        else if (System.getenv("EB_APPLICATION_NAME") != null) { // To detect AWS elastic beanstalk application
            envAppName = System.getenv("EB_APPLICATION_NAME");
        }
        return envAppName;
    }

    public static String getAppNameFromAppServer() {
        String appServer = EnvironmentIdentifier.getAppServer().toString();
        if (!appServer.equals("UNKNOWN")) {
            // Title-cases the server string and appends a suffix, so TOMCAT becomes
            // "TomcatApplication".
            appServer = Character.toUpperCase(appServer.charAt(0)) + appServer.substring(1).toLowerCase();
            return appServer + "Application";
        }
        return "";
    }

    private static String getAppNamefromFrameworks() {
        try {
            StringBuilder frameAppName = new StringBuilder();

            frameAppName.append(System.getProperty("spring.application.name", ""));

            if (StringUtils.isEmptyString(frameAppName.toString())) {
                // The Quarkus system property wins, then the environment variable, with an empty
                // string as the default.
                frameAppName.append(System.getProperty("quarkus.application.name", System.getenv().getOrDefault("QUARKUS_APPLICATION_NAME", "")));
            }

            if (StringUtils.isEmptyString(frameAppName.toString())) {
                frameAppName = new StringBuilder();
                // Holds the main class or jar followed by its arguments. Only the first token
                // ending in ".jar" is examined, because the loop returns from inside it.
                String jvmStartCommand = System.getProperty("sun.java.command");
                if (!StringUtils.isEmptyString(jvmStartCommand)) {
                    String[] splitCommand = jvmStartCommand.split(" ");
                    for (String s : splitCommand) {
                        if (s.endsWith(".jar")) {
                            // Strips any directory, whether it uses forward or backward slashes.
                            int lastSeparator = Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
                            if (lastSeparator != -1) {
                                s = s.substring(lastSeparator + 1);
                            }
                            Set<String> releaseTypes = new HashSet<>(Arrays.asList("snapshot", "release", "final", "alpha", "beta", "rc", "patch"));
                            // Drop the ".jar" extension
                            s = s.substring(0, s.length() - 4);
                            // Removes a version made of three single digits only: "-1.2.3" is
                            // removed, but "-1.10.0" is kept. Trace:
                            // "billing-service-1.2.3-SNAPSHOT.jar" becomes
                            // "billing-service-SNAPSHOT", giving the base "billing-service" and
                            // the suffix "SNAPSHOT".
                            s = s.replaceAll("-\\d\\.\\d\\.\\d","");
                            int lastHiphen = s.lastIndexOf('-');
                            if(lastHiphen == -1){
                                return  s.replaceAll("[/\\\\]", "_");
                            }
                            frameAppName.append(s.substring(0,lastHiphen));
                            String possiblyType = s.substring(lastHiphen+1);
                            // If tag detection is enabled and the suffix is a release type, it
                            // becomes the profile tag and is dropped from the name, giving
                            // "billing-service". Otherwise it is kept, giving
                            // "billing-service-SNAPSHOT".
                            if (JavaAgent.getInstance().agentConfig.canIdentifyTags() && releaseTypes.contains(possiblyType.toLowerCase())){
                                identifiedTags.putIfAbsent("profile",possiblyType);
                            }else{
                                frameAppName.append("-" + possiblyType);
                            }

                            // Any remaining slash or backslash is replaced with an underscore.
                            return frameAppName.toString().replaceAll("[/\\\\]", "_");
                        }
                    }
                }
            }

            return frameAppName.toString();
        } catch (Exception e) {
            // On any exception, the method logs it and falls through to return an empty string.
            JavaAgent.logger.warn("Error while identifying app name from frameworks: " + e.getMessage(), e);
        }
        return "";
    }

    public static void setAppNamefromReqURL(String domainfromreqURL) {
        // Does nothing once an application name is already set, so only the first qualifying
        // request changes the name.
        if (StringUtils.isEmptyString(JavaAgent.getInstance().agentConfig.getApplicationName())) {
            if (isValidDomain(domainfromreqURL)) {
                JavaAgent.getInstance().agentConfig.setApplicationName(domainfromreqURL);
            } else {
                String namefromAppServer = getAppNameFromAppServer();
                if (!StringUtils.isEmptyString(namefromAppServer)) {
                    JavaAgent.getInstance().agentConfig.setApplicationName(namefromAppServer);
                } else {
                    // A random four-character suffix taken from a new span id keeps names distinct
                    // when nothing else identifies the application.
                    JavaAgent.getInstance().agentConfig.setApplicationName("My Application_" + UUIDGenerator.generateSpanID().substring(0, 4));
                }
            }
        }
    }

    /**
     * Returns false for a dotted IPv4 address with octets from 0 to 255, for "localhost", or for
     * this host's own name or FQDN, ignoring case. Any other hostname returns true.
     */
    public static boolean isValidDomain(String domain) {
        String ipPattern = "^((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
        if (Pattern.compile(ipPattern).matcher(domain).matches() || domain.equalsIgnoreCase("localhost") || domain.equalsIgnoreCase(HostNameUtil.getActualHostname()) || domain.equalsIgnoreCase(HostNameUtil.getFQDN())) {
            return false;
        } else {
            return true;
        }
    }

    public static void addMonitorTagsfromSysProps(){
        // When a Spring active profile is set, this plain put replaces any profile taken from the
        // jar name.
        String identifiedProfile = System.getProperty("spring.profiles.active","");
        if(!StringUtils.isEmptyString(identifiedProfile)){
            identifiedTags.put("profile",identifiedProfile);
        }
    }

    public static Map<String,String> getIdentifiedTags(){
        // Returns the shared map itself, so callers see later additions.
        return identifiedTags;
    }
}
