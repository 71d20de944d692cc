/*
 * Holds shared logging keys, default values, a custom AUDIT level and message templates for
 * configuration errors.
 */
package com.calvodex.apminsight.agent.logging;

import com.calvodex.org.apache.logging.log4j.Level;

public interface LoggingConstants
{
    public String LOGGER_NAME = "logger.name";
    public String LOG_LEVEL = "apminsight.log.level";
    public String LOG_DIR = "apminsight.log.dir";
    public String CONSOLE_LOG_APPENDER = "apminsight.console.logger";
    public String LOGGER_NAME_DV = "ME-APMInsight";
    public String CONSOLE_LOGGER = "APMInsight-Console";

    public Level LOG_LEVEL_DV = Level.INFO;
    /**
     * In Log4j lower intLevel means more severe, so 250 lies between ERROR (200) and WARN (300).
     */
    public Level AUDIT = Level.forName("AUDIT", 250);

    /**
     * The two "{}" placeholders are filled in order: the key, then the value kept.
     */
    public String CONFIG_KEYVALUE_INVALID = "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".";
    public String CONFIG_KEYVALUE_MANDATORY = "Valid value for key \"{}\" must be set.";
}
