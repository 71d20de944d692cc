package com.calvodex.apminsight.agent.jmx;

import com.calvodex.apminsight.agent.JavaAgent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * MBean attributes to report, read from jmx_extensions.conf. Each line is
 * {@code metric name=object name:attribute}, e.g. {@code Threads=java.lang:type=Threading:ThreadCount};
 * an attribute {@code Attr.key} reads one item of a composite value. '#' starts a comment line.
 */
public class CustomJmxExtension {

    private static final CustomJmxExtension INSTANCE = new CustomJmxExtension();

    /**
     * Metric name to {object name, attribute}. Replaced whole on each load.
     */
    private volatile Map<String, String[]> extensions = Collections.emptyMap();

    private CustomJmxExtension() {
    }

    public static CustomJmxExtension getInstance() {
        return INSTANCE;
    }

    public void initialize(File confFile) {
        Map<String, String[]> map = new LinkedHashMap<>();
        try {
            if (confFile.exists()) {
                for (String line : Files.readAllLines(confFile.toPath(), StandardCharsets.UTF_8)) {
                    line = line.trim();
                    int eq = line.indexOf('=');
                    int colon = line.lastIndexOf(':');
                    if (line.startsWith("#") || eq <= 0 || colon <= eq) {
                        continue;
                    }
                    map.put(line.substring(0, eq).trim(), new String[]{line.substring(eq + 1, colon).trim(), line.substring(colon + 1).trim()});
                }
            }
            JavaAgent.logger.info("[JMX] {} extension(s) loaded from {}", map.size(), confFile);
        } catch (Exception e) {
            JavaAgent.logger.warn("[JMX] Unable to read " + confFile, e);
            return;
        }
        extensions = map;
    }

    public Map<String, String[]> getExtensions() {
        return extensions;
    }
}
