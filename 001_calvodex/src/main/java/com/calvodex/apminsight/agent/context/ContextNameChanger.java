package com.calvodex.apminsight.agent.context;

import com.calvodex.apminsight.agent.JavaAgent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Context names from context_naming_patterns.conf: each key is a regular expression matched
 * against the whole context path, its value the context name to use ("/shop-v[0-9]+=/shop").
 */
public class ContextNameChanger {

    private static volatile Map<Pattern, String> patterns = new LinkedHashMap<Pattern, String>();

    public static void initialize(Map namingPatterns) {
        Map<Pattern, String> newPatterns = new LinkedHashMap<Pattern, String>();
        for (Object o : namingPatterns.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            try {
                newPatterns.put(Pattern.compile(e.getKey().toString().trim()), e.getValue().toString().trim());
            } catch (Exception ex) {
                JavaAgent.logger.warn("Invalid context naming pattern {}. Exception: {}", e.getKey(), ex.getMessage());
            }
        }
        patterns = newPatterns;
        JavaAgent.logger.info("Context naming patterns loaded: {}", newPatterns.size());
    }

    /**
     * The name of the first matching pattern, else the path itself.
     */
    static String getContextName(String contextPath) {
        for (Map.Entry<Pattern, String> e : patterns.entrySet()) {
            if (e.getKey().matcher(contextPath).matches()) {
                return e.getValue();
            }
        }
        return contextPath;
    }
}
