package com.calvodex.apminsight.agent.trackers.http;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Hides the values of sensitive request parameters before they leave the agent. A parameter is
 * sensitive when its name holds (in any case) password, passwd, pwd, secret, token, key or
 * credential; each of its values is then replaced by MASK.
 */
public class HttpParamsObfuscator {
    public static final String MASK = "*****";
    private static final Pattern SENSITIVE_NAME = Pattern.compile("(?i).*(password|passwd|pwd|secret|token|key|credential).*");

    /**
     * The query string with the value of each sensitive name=value pair masked, e.g.
     * "user=ann&password=x" gives "user=ann&password=*****".
     */
    public static String obfuscate(String queryString) {
        if (queryString == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(queryString.length());
        for (String pair : queryString.split("&", -1)) {
            int eq = pair.indexOf('=');
            boolean sensitive = eq >= 0 && SENSITIVE_NAME.matcher(pair.substring(0, eq)).matches();
            result.append(sensitive ? pair.substring(0, eq + 1) + MASK : pair).append('&');
        }
        return result.substring(0, result.length() - 1);
    }

    /**
     * The values of one parameter, masked when its name is sensitive.
     */
    public static List<String> obfuscate(String name, List<String> values) {
        if (name == null || values == null || !SENSITIVE_NAME.matcher(name).matches()) {
            return values;
        }
        List<String> masked = new ArrayList<String>(values.size());
        for (int i = 0; i < values.size(); i++) {
            masked.add(MASK);
        }
        return masked;
    }
}
