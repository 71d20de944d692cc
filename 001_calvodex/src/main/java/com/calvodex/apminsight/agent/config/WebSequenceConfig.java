/*
 * Holds web-transaction settings read from an agent config map, on top of what
 * AbstractSequenceConfig reads for the "webtransaction." prefix. reInitialize can run again with a
 * changed map, and a key missing from that map keeps its current value, because each reader
 * receives the current field as its default. Apdex values are given in seconds and stored in
 * milliseconds. Each HTTP pattern setting is a comma list compiled into one regular expression.
 */
package com.calvodex.apminsight.agent.config;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.logging.LoggingConstants;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Settings of web transactions, keys "webtransaction.*" and "apdex.*".
 */
public class WebSequenceConfig extends AbstractSequenceConfig {

    /**
     * Milliseconds; 500 stands until apdex.threshold is configured.
     */
    private float apdexThreshold = 500;
    private float apdexToleranceThreshold = 0;
    private boolean recordInputParams = false;
    private boolean namingUseRequestURL = false;
    private boolean namingUseMethodName = false;
    private boolean captureHttpHeaders = false;
    /**
     * Case-insensitive through its (?i) flag; a configured list replaces it and is case-sensitive
     * unless it writes the flag itself.
     */
    private Pattern excludeHttpHeadersPattern = Pattern.compile("(?i)authorization|proxy-authorization|cookie|set-cookie");
    private int maxHttpQueryStringLength = 1024;
    private Pattern httpErrorsToIgnorePattern = Pattern.compile("");
    /**
     * Null until a track list is configured, and set back to null by an empty one.
     */
    private Pattern httpErrorsToTrackPattern = null;

    public WebSequenceConfig(Map<String, Object> config) {
        // The prefix is handed to the parent before reInitialize runs, because the parent's part
        // of reInitialize may depend on it.
        super("webtransaction.");
        reInitialize(config);
    }

    @Override
    public void reInitialize(Map<String, Object> config) {
        super.reInitialize(config);
        // The file gives seconds, kept as ms. A tolerance of 0 means four times the threshold.
        apdexThreshold = JavaAgentConfig.toFloat("apdex.threshold", config.get("apdex.threshold"), apdexThreshold / 1000) * 1000;
        // Both apdex reads pass the current millisecond value divided by 1000 as the default, so a
        // missing key leaves 500 ms at 500 ms; a configured 0.5 gives 500 ms.
        apdexToleranceThreshold = JavaAgentConfig.toFloat("apdex.tolerance.threshold", config.get("apdex.tolerance.threshold"), apdexToleranceThreshold / 1000) * 1000;
        recordInputParams = JavaAgentConfig.toBoolean(config.get("webtransaction.capture.input.params"), recordInputParams);
        namingUseRequestURL = JavaAgentConfig.toBoolean(config.get("webtransaction.naming.use.requesturl"), namingUseRequestURL);
        namingUseMethodName = JavaAgentConfig.toBoolean(config.get("webtransaction.naming.use.methodname"), namingUseMethodName);
        captureHttpHeaders = JavaAgentConfig.toBoolean(config.get("webtransaction.capture.http.headers"), captureHttpHeaders);
        // The value is read as a float and cast to int, truncating toward zero, so 100.9 becomes
        // 100.
        maxHttpQueryStringLength = (int) floatValue(config, "max.querystring.length", maxHttpQueryStringLength);
        excludeHttpHeadersPattern = pattern(config, "webtransaction.exclude.http.headers", excludeHttpHeadersPattern);
        httpErrorsToIgnorePattern = pattern(config, "webtransaction.http.errors.ignore", httpErrorsToIgnorePattern);
        httpErrorsToTrackPattern = pattern(config, "webtransaction.http.errors.track", httpErrorsToTrackPattern);
    }

    /**
     * A comma list becomes one alternation ("404, 5\d\d" gives "404|5\d\d"); an empty value
     * resets the track pattern to none and the others to match nothing. A bad pattern keeps the
     * previous one.
     */
    private static Pattern pattern(Map<String, Object> config, String key, Pattern current) {
        Object value = config.get(key);
        // A missing key keeps the current pattern, which can be null for the track setting.
        if (value == null) {
            return current;
        }
        // All whitespace is stripped first, including spaces that belong to a regex, so "a b,
        // 5\d\d" becomes "ab|5\d\d".
        String regex = value.toString().replaceAll("\\s", "").replaceAll(",", "|");
        if (regex.isEmpty() && key.endsWith(".track")) {
            return null;
        }
        try {
            return Pattern.compile(regex);
        } catch (Exception e) {
            JavaAgent.logger.warn(LoggingConstants.CONFIG_KEYVALUE_INVALID, key, current);
            return current;
        }
    }

    public float getApdexThreshold() {
        return apdexThreshold;
    }

    public float getApdexToleranceThreshold() {
        return apdexToleranceThreshold;
    }

    public boolean isRecordSequenceTraceInputParams() {
        return recordInputParams;
    }

    public boolean canSeqNamingUseRequestURL() {
        return namingUseRequestURL;
    }

    public boolean seqNamingUseMethodName() {
        return namingUseMethodName;
    }

    public boolean isCaptureHttpHeadersEnabled() {
        return captureHttpHeaders;
    }

    public Pattern getExcludeHttpHeadersPattern() {
        return excludeHttpHeadersPattern;
    }

    public int getMaxHttpQueryStringLength() {
        return maxHttpQueryStringLength;
    }

    public Pattern getHTTPErrorsToIgnorePattern() {
        return httpErrorsToIgnorePattern;
    }

    /**
     * Null when no track list is set, so callers have to check before matching.
     */
    public Pattern getHTTPErrorsToTrackPattern() {
        return httpErrorsToTrackPattern;
    }
}
