package com.calvodex.apminsight.agent.logging;

import com.calvodex.apminsight.agent.util.JavaAgentUtil;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.apache.logging.log4j.Level;
import com.calvodex.org.apache.logging.log4j.message.ParameterizedMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * The agent's own log file, written directly: only the Log4j API's message formatting is used, so
 * the application's Log4j configuration is never read. A trailing Throwable argument that no
 * "{}" consumes is printed with its stack trace.
 */
public class AgentLogger implements LoggingConstants {
    public static final String LOG_FILE_NAME = "apminsight-javaagent.log";

    private final String name;
    private final Level level;
    private final PrintStream out;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");

    /**
     * Level, logger name and log folder come from the LoggingConstants keys, a system property of
     * the same name taking precedence. The folder defaults to {@code <installDir>/logs}. If the
     * file cannot be opened, the log goes to the standard error stream.
     */
    public AgentLogger(Properties settings, File installDir) {
        Properties props = settings != null ? settings : new Properties();
        this.name = getSetting(props, LOGGER_NAME, LOGGER_NAME_DV);
        this.level = Level.toLevel(getSetting(props, LOG_LEVEL, null), LOG_LEVEL_DV);
        String dir = getSetting(props, LOG_DIR, null);
        File logDir = dir != null ? new File(dir) : new File(installDir, "logs");
        PrintStream stream;
        try {
            logDir.mkdirs();
            stream = new PrintStream(new FileOutputStream(new File(logDir, LOG_FILE_NAME), true), true, "UTF-8");
        } catch (Exception e) {
            JavaAgentUtil.writeToErrStream("Agent log file could not be opened in " + logDir.getAbsolutePath() + ": " + e);
            stream = System.err;
        }
        this.out = stream;
    }

    private static String getSetting(Properties props, String key, String defaultValue) {
        String value = System.getProperty(key, props.getProperty(key));
        return StringUtils.isEmptyString(value) ? defaultValue : value.trim();
    }

    public void trace(String msg, Object... params) {
        log(Level.TRACE, msg, params);
    }

    public void debug(String msg, Object... params) {
        log(Level.DEBUG, msg, params);
    }

    public void info(String msg, Object... params) {
        log(Level.INFO, msg, params);
    }

    public void warn(String msg, Object... params) {
        log(Level.WARN, msg, params);
    }

    public void error(String msg, Object... params) {
        log(Level.ERROR, msg, params);
    }

    public void fatal(String msg, Object... params) {
        log(Level.FATAL, msg, params);
    }

    public void log(Level msgLevel, String msg, Object... params) {
        // A lower intLevel is more severe: AUDIT (250) passes whenever WARN (300) does.
        if (msgLevel == null || !msgLevel.isMoreSpecificThan(level)) {
            return;
        }
        ParameterizedMessage message = new ParameterizedMessage(msg, params);
        Throwable th = message.getThrowable();
        synchronized (this) {
            out.println(dateFormat.format(new Date()) + " [" + msgLevel.name() + "] [" + Thread.currentThread().getName() + "] [" + name + "] " + message.getFormattedMessage());
            if (th != null) {
                th.printStackTrace(out);
            }
        }
    }
}
