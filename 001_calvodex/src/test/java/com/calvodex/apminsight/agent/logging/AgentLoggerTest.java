/*
 * Builds an AgentLogger from Properties with level warn, a logger name and a log folder, then logs
 * once each at info, warn, the AUDIT level and error, and reads the file back. The checks show
 * info is filtered out at warn, {} placeholders are filled in order, and the logger name appears
 * in brackets. They also show AUDIT passes the warn filter and an exception's stack trace is
 * written.
 */
package com.calvodex.apminsight.agent.logging;

import com.calvodex.org.apache.logging.log4j.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentLoggerTest {

    @Test
    void writesLevelFilteredFormattedLinesToTheLogFolder(@TempDir File dir) throws Exception {
        Properties settings = new Properties();
        settings.setProperty(LoggingConstants.LOG_LEVEL, "warn");
        settings.setProperty(LoggingConstants.LOGGER_NAME, "test-agent");
        settings.setProperty(LoggingConstants.LOG_DIR, new File(dir, "agentlogs").getPath());
        // The log lands in the LOG_DIR folder, not under the install folder given as the second
        // argument.
        AgentLogger logger = new AgentLogger(settings, new File(dir, "install"));

        logger.info("hidden {}", 1);
        logger.log(Level.WARN, "Metrics dispatch of size {} failed for context \"{}\"", 3, "shop");
        logger.log(LoggingConstants.AUDIT, "Data being pushed: {}", "[1,2]");
        logger.error("connect failed", new IllegalStateException("boom"));

        String log = new String(Files.readAllBytes(new File(dir, "agentlogs/" + AgentLogger.LOG_FILE_NAME).toPath()), StandardCharsets.UTF_8);
        assertFalse(log.contains("hidden"));
        assertTrue(log.contains("[WARN]") && log.contains("[test-agent] Metrics dispatch of size 3 failed for context \"shop\""));
        assertTrue(log.contains("[AUDIT]") && log.contains("Data being pushed: [1,2]"));
        assertTrue(log.contains("[ERROR]") && log.contains("connect failed"));
        // The exception's class and message must be written, followed by tab-indented "at" frames.
        assertTrue(log.contains("java.lang.IllegalStateException: boom") && log.contains("\tat "));
    }
}
