package com.calvodex.apminsight.agent.util;

import com.calvodex.apminsight.agent.metric.MetricConstants;

import java.util.regex.Pattern;

/**
 * Gives requests for different ids one transaction name: every path segment after the first that
 * holds a digit (numbers, UUIDs, most hex ids, e.g. "/123" in "user/123/view") becomes "/*".
 */
public class SequenceURINormalizer {
    private static final Pattern ID_SEGMENT = Pattern.compile(MetricConstants.TXN_NORMALIZE_REGEX);

    public static String normalizeURI(String uri) {
        if (uri == null) {
            return null;
        }
        return ID_SEGMENT.matcher(uri).replaceAll("/*");
    }
}
