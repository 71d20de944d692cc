package com.calvodex.apminsight.agent.instrumentation.interceptor.loggingframeworks;

import com.calvodex.apminsight.agent.JavaAgentAPIHandler;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.exception.ErrorRecord;
import com.calvodex.apminsight.agent.tracing.exception.ErrorThrowable;
import com.calvodex.apminsight.agent.tracing.exception.FatalLogRecord;
import com.calvodex.apminsight.agent.tracing.exception.WarningLogRecord;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.VoidTracker;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Base class for Logging Frameworks to extend and specify for respective frameworks.
 */
public abstract class AbstractLoggerInterceptionDefinition extends TracingInterceptorDefinition {

	/**
	 * Name of the generic log method that subclasses compare intercepted methods against.
	 */
	protected static final String LOG_METHOD = "log";

	protected List<String> warningCategory;
	protected List<String> fatalCategory;

	/**
	 * Set on a thread while a woven logging method runs in a transaction: the logging methods that
	 * call passes through on its way (SLF4J or Commons Logging over Log4j 2) are woven too, and
	 * record nothing, so the call counts once.
	 */
	private static final ThreadLocal<Boolean> IN_LOG_CALL = new ThreadLocal<Boolean>();

	public AbstractLoggerInterceptionDefinition(String interceptorName, ClassTypeMatcher classTypeMatcher,
			MethodMatcher excludeMethodMatcher, MethodMatcher includeMethodMatcher, String[] warningCategory,
			String[] fatalCategory) {
		super(interceptorName, classTypeMatcher, excludeMethodMatcher, includeMethodMatcher);
		// Null category arrays become empty lists so contains() can always be called.
		this.warningCategory = warningCategory == null ? Collections.emptyList() : Arrays.asList(warningCategory);
		this.fatalCategory = fatalCategory == null ? Collections.emptyList() : Arrays.asList(fatalCategory);
	}

	/**
	 * The woven method's tracker ends the log call when the method exits, and with it the
	 * LoggedErrorTracker that the subclass made and the sequence took, if any.
	 */
	@Override
	public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args, String annotation) {
		if (IN_LOG_CALL.get() != null) {
			return null;
		}
		SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
		Tracker loggedError = getTracker(className, methodName, thisObj, args);
		if (!seqSpace.isActiveTransaction()) {
			return loggedError;
		}
		final Tracker accepted = loggedError == null ? null : seqSpace.transformTracker(loggedError);
		IN_LOG_CALL.set(Boolean.TRUE);
		return new VoidTracker(null, null, null) {
			@Override
			protected void quit() {
				IN_LOG_CALL.remove();
				JavaAgentAPIHandler.stopTracker(accepted, errorCause);
			}
		};
	}

	/**
	 * Returns the first non-null Throwable whose class name does not fully match the configured
	 * exclude pattern, or null.
	 */
	private Throwable findExceptionObject(Object arg[]) {
		for (Object obj : arg) {
			if (obj != null && obj instanceof Throwable) {
				if (!SequenceSpace.SEQUENCE_BOOK.get().getConfig().excludeExceptionsPattern
						.matcher(((Throwable) obj).getClass().getName()).matches()) {
					return (Throwable) obj;
				}
			}
		}
		return null;
	}

	/**
	 * Creates a LogRecord object to capture the logged message, throwable and time.
	 * Returns null when the log method is in neither category.
	 */
	protected ErrorRecord createLogRecord(String logMethod, long logTime, String userMessage,
			ErrorThrowable loggedThrowable) {
		// Warning is checked first, so a method listed in both categories yields a warning record.
		if (warningCategory.contains(logMethod)) {
			return new WarningLogRecord(logTime, userMessage, loggedThrowable);
		} else if (fatalCategory.contains(logMethod)) {
			return new FatalLogRecord(logTime, userMessage, loggedThrowable);
		}
		return null;
	}

	/*
	 * Searches for the first object that is of type Throwable and not excluded by
	 * the user. This should be the exception object sent with the log()
	 */
	protected ErrorThrowable createLoggedThrowable(Object[] args) throws Exception {
		// With one argument or none there cannot be both a message and a throwable. Like the
		// no-throwable case, this throws, and the subclasses catch it and record nothing.
		if (args.length <= 1) {
			throw new Exception("Unable to find throwable object");
		}
		Throwable th = findExceptionObject(args);
		if (th != null) {
			return new ErrorThrowable(th);
		}
		throw new Exception("Unable to find throwable object");
	}

}
