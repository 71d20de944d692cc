/*
 * Builds a single log message per call and hands it to the given logger at the given level. The
 * message opens with the bracketed title. A map is written as indented lines after it, and any
 * other value goes on the same line.
 */
package com.calvodex.apminsight.agent.statistics;

import com.calvodex.apminsight.agent.logging.AgentLogger;
import com.calvodex.org.apache.logging.log4j.Level;

import java.util.Map;

/**
 * Writes agent statistics to the log, one "key : value" line per entry of a map.
 */
public class StatisticsPrinter {
    private static final StatisticsPrinter GLOBAL_PRINTER = new StatisticsPrinter("Agent statistics");

    private final String title;

    public StatisticsPrinter(String title) {
        this.title = title;
    }

    public static StatisticsPrinter getGlobalPrinter() {
        return GLOBAL_PRINTER;
    }

    public void print(AgentLogger logger, Level level, Object statistics) {
        StringBuilder out = new StringBuilder("[").append(title).append(']');
        // Null fails the instanceof test and is appended as the text "null", e.g. "[Agent
        // statistics] null". An empty map gives the title alone.
        if (statistics instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) statistics).entrySet()) {
                out.append(System.lineSeparator()).append("    ").append(entry.getKey()).append(" : ").append(entry.getValue());
            }
        } else {
            out.append(' ').append(statistics);
        }
        logger.log(level, out.toString());
    }
}
