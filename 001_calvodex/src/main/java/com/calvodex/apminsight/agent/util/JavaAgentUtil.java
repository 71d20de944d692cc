/*
 * Static helpers for the agent: console output, finding the directory of the jar that holds
 * JavaAgent, list and size formatting, stack trace trimming, JVM checks, mapping license-key
 * prefixes to a data center, and encrypting sensitive settings. Locating the install directory
 * runs getAgentInstallDirectory, then getAgentJarDirPath, then getAgentJarUrl, and caches the
 * result in the "apminsight.home" system property. encryptSensitiveData treats a value that
 * decrypts without error as already encrypted. It encrypts the others, then rewrites the config
 * file and the license-key system property.
 */
package com.calvodex.apminsight.agent.util;

import com.calvodex.apminsight.agent.DataCenter;
import com.calvodex.apminsight.agent.JavaAgent;

import java.io.File;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("all")
public class JavaAgentUtil {
    /**
     * Slash-separated resource path, e.g. "com/calvodex/apminsight/agent/JavaAgent.class", used
     * both for the resource lookup and inside the jar URL pattern.
     */
    private static final String AGENT_PREMAIN_CLASS_NAME = JavaAgent.class.getCanonicalName().replace('.', '/') + ".class";
    /**
     * Group 1 is the jar URL, e.g.
     * "jar:file:/x/agent.jar!/com/calvodex/apminsight/agent/JavaAgent.class" gives
     * "file:/x/agent.jar". Classes loaded from a directory don't match.
     */
    private static final Pattern AGENT_JAR_URL_PATTERN = Pattern.compile("^jar:(.*)!/" + JavaAgentUtil.AGENT_PREMAIN_CLASS_NAME + '$');

    /**
     * The stream is captured once at class initialisation, so a later System.setErr does not
     * redirect writeToErrStream.
     */
    private static final PrintStream ERR_STREAM = System.err;

    public static void print(String text) {
        try {
            getDefaultPrintStream().println(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeToErrStream(String msg) {
        ERR_STREAM.println(msg);
    }


    public static PrintStream getDefaultPrintStream() {
        return System.out;
    }
    
    /*
     * Public APIs to get the location of agent.jar. 
     * Use 'apminsight.home' system property to get the agent home directory.
     */
   
    public static File getAgentInstallDirectory() throws RuntimeException {
        // A set "apminsight.home" wins outright and is not checked for existence.
        String home;

        // Step 1: If system property exists then convert the property as file and return
        if ((home = System.getProperty("apminsight.home")) != null) {
            return new File(home);
        }

        // Step 2: Else, use the directory containing agent.jar and remember it in the system property.
        File agentInstallDir;
        // Storing the path in the property means later calls return at step 1 without repeating
        // the jar lookup; failures in the lookup propagate as RuntimeException.
        if ((agentInstallDir = getAgentJarDirPath()) != null) {
            home = agentInstallDir.getAbsolutePath();
            System.setProperty("apminsight.home", home);
            return agentInstallDir; // successfully found
        }

        // Step 3: if not found then return null
        return null;
    }

    public static File getAgentJarDirPath() throws RuntimeException {
        try {
            URL agentJarUrl = getAgentJarUrl();
            if (agentJarUrl == null) {
                return null;
            }

            // Going through URI lets File decode escaped characters such as %20 in the path.
            final File file = new File(new URI(agentJarUrl.toExternalForm()));
            if (!file.exists()) {
                return null;
            }

            // E.g. "file:/x/agent.jar" gives the directory "/x".
            return file.getParentFile();
        } catch (final Exception ex) {
            throw new RuntimeException(ex);
        }

    }



    /**
     * Can return <code>null</code>. Any failure is rethrown wrapped in a {@code RuntimeException}.
     */
    public static URL getAgentJarUrl() throws RuntimeException {
        try {
            // Only the system class loader is searched, so an agent class visible only through
            // another loader yields null.
            final URL resourceURL = ClassLoader.getSystemResource(AGENT_PREMAIN_CLASS_NAME);
            if (resourceURL == null) {
                return null;
            }
            final Matcher matcher = AGENT_JAR_URL_PATTERN.matcher(resourceURL.toExternalForm());
            // A class loaded from a directory yields a plain "file:" URL, which fails the pattern
            // and gives null.
            if (!matcher.matches()) {
                return null;
            }
            return new URL(matcher.group(1));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Nested object arrays are rendered with deepToString, e.g. ["a", {1, 2}] gives "[a, [1, 2]]";
     * a null element throws NullPointerException.
     */
    public static String listToString(List list) {
        StringBuffer s = new StringBuffer("[");
        for (Object o : list) {
            if (o instanceof Object[]) {
                s.append(Arrays.deepToString((Object[]) o));
            } else {
                s.append(o.toString());
            }
            s.append(", ");
        }
        String str = s.toString();
        // Length above 1 means at least one element was added, so the trailing ", " is cut; an
        // empty list becomes "[]".
        if (str.length() > 1) {
            str = str.substring(0, str.length() - 2);
        }
        str += ("]");
        return str;
    }

    /**
     * Integer division truncates, e.g. 1,572,864 bytes gives 1; zero or negative input gives 0.
     */
    public static long convertBytesToMB(long bytes) {
        if (bytes <= 0) {
            return 0;
        }
        return bytes / (1024 * 1024);
    }

    public static String getJvmProcessId() {
        String pid = "unknownPID";
            try {
                String name = ManagementFactory.getRuntimeMXBean().getName();
                // Takes the text before the first '@'; a name without '@' is returned whole, and
                // any exception leaves "unknownPID".
                pid = name.split("@")[0];
            } catch (Exception e) {
            }

        return pid;
    }

    /**
     * Drops skipInitialLines frames from the top, then caps at maxLength, e.g. 20 frames, skip 3,
     * max 10 gives frames 3 to 12. A stack no longer than the skip count is returned untrimmed,
     * and an exception gives null.
     */
    public static StackTraceElement[] getStackTrace(int skipInitialLines, int maxLength) {
        try {
            StackTraceElement[] st = Thread.currentThread().getStackTrace();
            if (st.length <= skipInitialLines) {
                return st;
            }
            int length = st.length - skipInitialLines;
            length = (length > maxLength) ? maxLength : length;
            StackTraceElement[] paredSt = new StackTraceElement[length];
            System.arraycopy(st, skipInitialLines, paredSt, 0, length);
            return paredSt;
        } catch (Exception e) {
            JavaAgent.logger.warn("JavaAgentUtil getStackTrace. "+e.getMessage());
        }
        return null;
    }

    public static boolean isJvmVersion15() {
        String jvmVersion = System.getProperty("java.version");
        // Only a version string starting with "1.5" counts.
        if (!StringUtils.isEmptyString(jvmVersion) && jvmVersion.startsWith("1.5")) {
            return true;
        }
        return false;
    }

    public static boolean isIBMJava() {
        String jvmName = System.getProperty("java.vm.name");
        return !StringUtils.isEmptyString(jvmName) && jvmName.startsWith("IBM");
    }

    public static DataCenter getDataCenter(String licenseKey) {
        if (licenseKey == null) {
            return DataCenter.US;
        }
        // "in_hd_" must be tested before "in_", otherwise "in_hd_abc" would map to IN instead of
        // HDFC; a null key or unknown prefix maps to US.
        return licenseKey.startsWith("eu_") ? DataCenter.EU :
                licenseKey.startsWith("cn_") ? DataCenter.CN :
                        licenseKey.startsWith("in_hd_") ? DataCenter.HDFC :
                                licenseKey.startsWith("inec_") ? DataCenter.INEC :
                                        licenseKey.startsWith("in_") ? DataCenter.IN :
                                                licenseKey.startsWith("au_") ? DataCenter.AU :
                                                        licenseKey.startsWith("jp_") ? DataCenter.JP :
                                                                licenseKey.startsWith("gd_") ? DataCenter.GD :
                                                                        licenseKey.startsWith("ca_") ? DataCenter.CA :
                                                                                licenseKey.startsWith("uk_") ? DataCenter.UK :
                                                                                        licenseKey.startsWith("sa_") ? DataCenter.SA :
                                                                                                licenseKey.startsWith("ae_") ? DataCenter.AE :
                                                                                                    licenseKey.startsWith("sg_") ? DataCenter.SG :
                                                                                                    licenseKey.startsWith("pd_") ? DataCenter.PD :
                                                                                                                DataCenter.US ;
    }

    // Encrypts sensitive values in the config file and the license key system property if not already encrypted
    public static void encryptSensitiveData(File confFile) throws Exception {
        // A missing file skips the file step, but the system property below is still processed.
        if (confFile.exists()) {
            Properties configProps = Utils.getContentAsProps(confFile);
            String licenseKey = configProps.getProperty("license.key");
            try {
                // Decrypted with no secret so it can serve as the secret for the proxy password;
                // if decryption throws, the stored value is used as is.
                licenseKey = SecurityUtil.decryptString(licenseKey, null, null);
            } catch (Exception e) {
            }
            Map<String, String> keysToEncrypt = new HashMap<String, String>();
            // license.key is encrypted with no secret, while proxy.auth.password uses the license
            // key as its secret.
            keysToEncrypt.put("license.key", null);
            keysToEncrypt.put("proxy.auth.password", licenseKey);
            for (Map.Entry<String, String> keyToEncrypt : keysToEncrypt.entrySet()) {
                String value = configProps.getProperty(keyToEncrypt.getKey());
                String secretKey = keyToEncrypt.getValue();
                if (!StringUtils.isEmptyString(value)) {
                    try {
                        // A successful decrypt means the value is left unchanged; only a throwing
                        // decrypt leads to encryption.
                        SecurityUtil.decryptString(value, secretKey, null);
                    } catch (Exception e) {
                        configProps.setProperty(keyToEncrypt.getKey(), SecurityUtil.encryptString(value, secretKey, null));
                    }
                }
            }

            // The file is rewritten even when no value changed.
            FileUtil.refillPropertiesFile(confFile, configProps, true);
        }
        // Applies the same decrypt-or-encrypt test to the license key passed as a system property,
        // with no secret.
        if (!StringUtils.isEmptyString(System.getProperty("apminsight.license.key"))) {
                String licenseKeyfromSysProp = System.getProperty("apminsight.license.key");
                try {licenseKeyfromSysProp = SecurityUtil.decryptString(licenseKeyfromSysProp, null, null);
            }catch (Exception e) {
                System.setProperty("apminsight.license.key", SecurityUtil.encryptString(licenseKeyfromSysProp, null, null));
                }
            }


    }

    public static void addAgentJarToSkipSet(){
        String key = "tomcat.util.scan.StandardJarScanFilter.jarsToSkip";
        String values = System.getProperty(key);
        // The jar name is appended only when the property already holds a value; an unset or empty
        // property is left untouched.
        if(!StringUtils.isEmptyString(values)){
            values = values+",apminsight-javaagent.jar";
            System.setProperty(key,values);
            JavaAgent.logger.info("Agent jar added to skip list");
        }
    }

}
