package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.JavaAgent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Transaction merge patterns from transaction_merge_patterns.conf: one "regex=name" per line (split
 * at the last '='; '#' starts a comment line). A transaction whose name the regex matches whole is
 * named after it, so several transactions land under one name.
 */
public class SequenceNameChanger {

    private static volatile Map<Pattern, String> patterns = new LinkedHashMap<Pattern, String>();

    public static void initialize(File confFile) {
        Map<Pattern, String> newPatterns = new LinkedHashMap<Pattern, String>();
        try {
            if (confFile.exists()) {
                for (String line : Files.readAllLines(confFile.toPath(), StandardCharsets.UTF_8)) {
                    line = line.trim();
                    int split = line.lastIndexOf('=');
                    if (line.startsWith("#") || split <= 0) {
                        continue;
                    }
                    try {
                        newPatterns.put(Pattern.compile(line.substring(0, split).trim()), line.substring(split + 1).trim());
                    } catch (Exception e) {
                        JavaAgent.logger.warn("Invalid transaction merge pattern {}. Exception: {}", line, e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            JavaAgent.logger.warn("Unable to read {}. Exception: {}", confFile, e.getMessage());
        }
        patterns = newPatterns;
        JavaAgent.logger.info("Transaction merge patterns loaded: {}", newPatterns.size());
    }

    /**
     * The name of the first matching pattern, else the name itself.
     */
    public static String getSequenceName(String seqName) {
        for (Map.Entry<Pattern, String> e : patterns.entrySet()) {
            if (e.getKey().matcher(seqName).matches()) {
                return e.getValue();
            }
        }
        return seqName;
    }
}
