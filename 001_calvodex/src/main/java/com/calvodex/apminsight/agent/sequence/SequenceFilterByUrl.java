/*
 * Decides whether a transaction name is skipped by matching it against a regex built from the
 * current setting; the regex is rebuilt only when the setting text changes.
 */
package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.util.StringUtils;

import java.util.regex.Pattern;

/**
 * Transactions not to listen to: the setting transaction.skip.listening, a comma-separated list of
 * regular expressions each matched against the whole transaction name (e.g. "health, static/.*").
 */
public class SequenceFilterByUrl {

    private static volatile String skipSetting = "";

    private static volatile Pattern skipPattern = null;

    public static boolean isSkip(String seqName) {
        Pattern pattern = getSkipPattern();
        return seqName != null && pattern != null && pattern.matcher(seqName).matches();
    }

    private static Pattern getSkipPattern() {
        String setting = JavaAgent.getInstance().getAgentConfig().getSkipListeningSetting();
        if (!setting.equals(skipSetting)) {
            skipSetting = setting;
            // Example: "health, static/.*" becomes "health|static/.*"; because matches() needs the
            // whole name, "health" skips only a name equal to health.
            String regex = StringUtils.removeAllWhiteSpaces(setting).replaceAll(",", "|");
            try {
                skipPattern = regex.isEmpty() ? null : Pattern.compile(regex);
            } catch (Exception e) {
                // skipSetting is already updated, so a bad regex is not retried until the setting
                // changes, and the previous pattern stays in use.
                JavaAgent.logger.warn("Invalid value for transaction.skip.listening: {}. Exception: {}", setting, e.getMessage());
            }
        }
        return skipPattern;
    }
}
