/*
 * Records Log4j 2 log calls at WARN, ERROR or FATAL level that carry a Throwable, by weaving
 * AbstractLogger.logIfEnabled with a (fqcn, Level, Marker, message, Throwable) signature. It acts
 * only while trackers are active. It adds the ErrorRecord to the sequence's log record bag and
 * returns a LoggedErrorTracker when the data exporter or ART is enabled.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.loggingframeworks;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.exception.ErrorRecord;
import com.calvodex.apminsight.agent.tracing.exception.ErrorThrowable;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.loggers.LoggedErrorTracker;
import com.calvodex.org.apache.logging.log4j.Level;

import java.util.regex.Pattern;

/**
 * This interceptor targets the parent AbstractLogger class.
 */
public class Log4J2InterceptorDefinition extends AbstractLoggerInterceptionDefinition {
	/**
	 * Matched against the whole lower-cased Level name: "warn" and "error" pass, "info" fails.
	 */
	private static final Pattern LOG4J_LOG_METHOD_PRIORITY_PATTERN = Pattern.compile("^.*(warn|error|fatal).*$");

	public Log4J2InterceptorDefinition() {
		// warn becomes a warning record, and fatal and error both become fatal records. The method
		// descriptor is a regex whose L.+?; part accepts any message type.
		super(Log4J2InterceptorDefinition.class.getName(),
				new ClassMatcher(" org/apache/logging/log4j/spi/AbstractLogger"), null,
				new MethodMatcher("logIfEnabled",
						"\\(Ljava/lang/String;Lorg/apache/logging/log4j/Level;Lorg/apache/logging/log4j/Marker;L.+?;Ljava/lang/Throwable;\\)V"),
				new String[] { "warn" }, new String[] { "fatal", "error" });
	}

	@Override
	public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
		long logTime = System.currentTimeMillis();
		if (SequenceSpace.SEQUENCE_BOOK.get().currentTrackersCount() == 0) {
			SequenceSpace.SEQUENCE_BOOK.remove();
			return null; // just pass-through, no interest in handling this method clz
		}
		if (args == null || args.length == 0) {
			StringBuilder sb = new StringBuilder("[Log4j2InterceptorDefinition] ").append(className).append('.')
					.append(methodName).append(" received zero arguments!");
			JavaAgent.logger.warn(sb.toString());
			return null;
		}
		try {
			String message = null;
			// args[1] is the Level; Level.ERROR lower-cases to "error".
			String logLevel = args.length > 1 ? args[1].toString().toLowerCase() : null;

			if (!LOG4J_LOG_METHOD_PRIORITY_PATTERN.matcher(logLevel).matches()) {
				return null;
			}
			// With the five woven arguments, args[length-2] is args[3], the message. It is kept as
			// text only when its class is a java.* type such as String; otherwise the message is
			// null.
			message = args[args.length - 2].getClass().getName().startsWith("java") ? args[args.length - 2].toString()
					: null;
			ErrorThrowable loggedTh = createLoggedThrowable(args); // check that a valid exception object must be present
			ErrorRecord logRecord = createLogRecord(logLevel, logTime, message, loggedTh);

			// The record is stored before the config check, so it is kept even when no tracker is
			// returned.
			SequenceSpace.SEQUENCE_BOOK.get().getLogRecordBag().add(logRecord);

			if (!JavaAgent.getInstance().getAgentConfig().isDataExporterEnabled()
					&& !JavaAgent.getInstance().getAgentConfig().isARTEnabled()) {
				return null;
			}

			return new LoggedErrorTracker(logLevel, loggedTh);
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder("[Log4j2InterceptorDefinition] ").append(className).append('.')
					.append(methodName).append(" unable to record the logging");
			JavaAgent.logger.log(Level.WARN, sb.toString(), e);
		}
		return null;
	}

}
