/*
 * Turns java.util.logging Logger.log calls that carry a Throwable at WARNING or SEVERE level into
 * log records on the current thread's sequence, and does so only while trackers are active.
 * getTracker derives the level and message and builds an ErrorRecord through the base class
 * categories. It adds that record to the sequence's log record bag and returns a
 * LoggedErrorTracker when the data exporter or ART is enabled. A call without a non-excluded
 * Throwable argument is logged as a warning and records nothing.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.loggingframeworks;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.exception.ErrorRecord;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.loggers.LoggedErrorTracker;
import com.calvodex.org.apache.logging.log4j.Level;

import java.text.MessageFormat;
import java.util.regex.Pattern;

public class JavaUtilLoggingInterceptorDefiniton extends AbstractLoggerInterceptionDefinition {

	/**
	 * Applied to the lower-cased level name; matches() must cover the whole string, so the .* on
	 * each side allow any text around warning or severe.
	 */
	private static final Pattern JAVA_UTIL_LOGGING_LOG_METHOD_LEVEL_PATTERN = Pattern.compile("^.*(warning|severe).*$");

	private static final String LOG_METHOD_ARGS_LEVEL_STRING_THROW = "(Ljava/util/logging/Level;Ljava/lang/String;Ljava/lang/Throwable;)V";
	private static final String LOG_METHOD_ARGS_LEVEL_STRING_OBJARR = "(Ljava/util/logging/Level;Ljava/lang/String;[Ljava/lang/Object;)V";
	private static final String LOG_METHOD_ARGS_LEVEL_STRING_OBJ = "(Ljava/util/logging/Level;Ljava/lang/String;Ljava/lang/Object;)V";
	private static final String LOG_METHOD_ARGS_LEVEL_STRING = "(Ljava/util/logging/Level;Ljava/lang/String;)V";

	private static final String WARNING_METHOD = "warning";
	private static final String SEVERE_METHOD = "severe";

	private static final String WARNING_METHOD_ARGS = "(Ljava/lang/String;)V";
	private static final String SEVERE_METHOD_ARGS = "(Ljava/lang/String;)V";

	private static final String JAVA_UTIL_LOGGING_LOGGER = "java/util/logging/Logger";

	public JavaUtilLoggingInterceptorDefiniton() {
		// Only log(Level, String, Throwable) is woven; a level named warning is filed as a warning
		// record and severe as a fatal one.
		super(JavaUtilLoggingInterceptorDefiniton.class.getName(),
				new AnyClassTypeMatcher(new ClassMatcher(JAVA_UTIL_LOGGING_LOGGER),
						new ClassTypeMatcher(JAVA_UTIL_LOGGING_LOGGER)),
				null, new ManyMethodMatcher(new MethodMatcher(LOG_METHOD, LOG_METHOD_ARGS_LEVEL_STRING_THROW)),
				new String[] { WARNING_METHOD }, new String[] { SEVERE_METHOD });
		// Logger is a JDK class that may already be loaded, so its name is handed to the
		// retransform engine to bring it under this instrumentation.
		JavaAgent.getInstance().getClassRetransformEngine()
				.retransformIfEscapedFromInstrumentation(JAVA_UTIL_LOGGING_LOGGER);
	}

	@Override
	public Tracker getTracker(String interceptedClz, String interceptedMethod, Object thisObj, Object[] args) {
		// Taken on entry so the record carries the time of the call, not the time of processing.
		long logTime = System.currentTimeMillis();
		// With no active trackers there is nothing to attach to, so the thread's sequence entry is
		// removed and the call passes through.
		if (SequenceSpace.SEQUENCE_BOOK.get().currentTrackersCount() == 0) {
			SequenceSpace.SEQUENCE_BOOK.remove();
			return null; // just pass-through, no interest in handling this method clz
		}
		if (args == null || args.length == 0) {
			StringBuilder sb = new StringBuilder("[JavaUtilLoggingInterceptorDefiniton] ")
					.append(interceptedClz).append('.').append(interceptedMethod).append(" received zero arguments!");
			JavaAgent.logger.warn(sb.toString());
			return null;
		}
		try {
			String message = null;
			String logMethod = null;
			if (LOG_METHOD.equals(interceptedMethod)) {
				
				// Level.WARNING prints as WARNING, so levelAsString becomes "warning". INFO gives
				// "info", which fails the pattern and returns null.
				String levelAsString = args[0].toString().toLowerCase();
				if (!JAVA_UTIL_LOGGING_LOG_METHOD_LEVEL_PATTERN.matcher(levelAsString).matches()) {
					return null;
				}
				// check if string format is used and third argument is not the exception
				// object.
				if (args.length > 2 && !(args[2] instanceof Throwable)) {
					// For example, pattern "Failed {0}" with argument "job" gives "Failed job".
					message = MessageFormat.format(args[1].toString(), args[2]);
				} else {
					message = args.length > 1 && args[1] != null ? args[1].toString() : "";
				}
				// The lower-cased level name is used as the log method, so it must equal a
				// category entry for createLogRecord to build a record.
				logMethod = levelAsString;
			} else {
				// For calls under other method names, the method name is the category and args[0]
				// is the message.
				message = (args[0] + "").trim();
				logMethod = interceptedMethod;
			}

			// createLoggedThrowable throws when there are fewer than two arguments or no
			// non-excluded Throwable. The catch below takes that exception, so nothing is
			// recorded.
			ErrorRecord logRecord = createLogRecord(logMethod, logTime, message, createLoggedThrowable(args));

			// The record is stored before the config check, so it is kept even when no tracker is
			// returned.
			SequenceSpace.SEQUENCE_BOOK.get().getLogRecordBag().add(logRecord);

			// A tracker is returned only when the data exporter or ART is enabled.
			if (!JavaAgent.getInstance().getAgentConfig().isDataExporterEnabled()
					&& !JavaAgent.getInstance().getAgentConfig().isARTEnabled()) {
				return null;
			}
			return new LoggedErrorTracker(logMethod, logRecord.getThrowable());
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder("[JavaUtilLoggingInterceptorDefiniton] ").append(interceptedClz)
					.append('.').append(interceptedMethod).append(" unable to record the logging");
			JavaAgent.logger.log(Level.WARN, sb.toString(), e);
		}
		return null;
	}

}
