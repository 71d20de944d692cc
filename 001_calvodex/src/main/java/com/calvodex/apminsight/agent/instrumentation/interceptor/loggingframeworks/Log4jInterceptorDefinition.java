/*
 * Turns warn, error and fatal logging calls that carry a Throwable into error records for the
 * current trace. The constructor lists the logger classes and interfaces to intercept and their
 * method signatures, and groups the method names into a warn set and an error/fatal set. For each
 * intercepted call, getTracker first drops logs made outside an open trace. It then reduces the
 * arguments to a message plus a throwable and files an ErrorRecord in the sequence book's
 * log-record bag. It returns a LoggedErrorTracker only when data export or ART is enabled.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.loggingframeworks;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.exception.ErrorRecord;
import com.calvodex.apminsight.agent.tracing.exception.ErrorThrowable;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.loggers.LoggedErrorTracker;
import com.calvodex.org.apache.logging.log4j.Level;

import java.util.regex.Pattern;

public class Log4jInterceptorDefinition extends AbstractLoggerInterceptionDefinition {
    private static final String LOG4J_LOG_METHOD_WARN = "warn";
    private static final String LOG4J_LOG_METHOD_ERROR = "error";
    private static final String LOG4J_LOG_METHOD_FATAL = "fatal";
    /**
     * Applied to the lowercased priority passed to log(Priority, Object, Throwable). Any priority
     * whose text contains warn, error or fatal matches, so "ERROR" becomes "error" and passes,
     * while "info" fails and the call is skipped.
     */
    private static final Pattern LOG4J_LOG_METHOD_PRIORITY_PATTERN = Pattern.compile("^.*(warn|error|fatal).*$");
    private static final String LOG4J_LOG_METHOD_ARGS_OBJ = "(Ljava/lang/Object;)V";
    private static final String LOG4J_LOG_METHOD_ARGS_OBJ_THROWABLE = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";
    /**
     * Every matched signature ends with a Throwable parameter, so only logging calls that carry an
     * exception are intercepted. The final two arrays pass "warn" as the warn-level name and
     * "error" and "fatal" as the error-level names.
     */
    public Log4jInterceptorDefinition() {
        super(Log4jInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new InterfaceTypeMatcher(" org/apache/commons/logging/Log"),
                        new InterfaceTypeMatcher("org/apache/juli/logging/Log"),
                        new ClassMatcher(" org/apache/log4j/Category"),
                        new ClassTypeMatcher(" org/apache/log4j/Category"),
                        new ClassTypeMatcher(" org/apache/log4j/Logger"),
                        new ClassMatcher(" org/slf4j/impl/Log4jLoggerAdapter"),
                        new ClassMatcher(" org/apache/logging/slf4j/Log4jLogger")),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("error", LOG4J_LOG_METHOD_ARGS_OBJ_THROWABLE),
                        new MethodMatcher("error", new String[]{"(Ljava/lang/String;Ljava/lang/Throwable;)V", "(Lorg/slf4j/Marker;Ljava/lang/String;Ljava/lang/Throwable;)V"}),
                        new MethodMatcher("fatal", LOG4J_LOG_METHOD_ARGS_OBJ_THROWABLE),
                        new MethodMatcher("warn", LOG4J_LOG_METHOD_ARGS_OBJ_THROWABLE),
                        new MethodMatcher("warn", new String[]{"(Ljava/lang/String;Ljava/lang/Throwable;)V", "(Lorg/slf4j/Marker;Ljava/lang/String;Ljava/lang/Throwable;)V"}),
                        new MethodMatcher("log", "(Lorg/apache/log4j/Priority;Ljava/lang/Object;Ljava/lang/Throwable;)V")
                ),
                new String[]{LOG4J_LOG_METHOD_WARN},
                new String[]{LOG4J_LOG_METHOD_ERROR, LOG4J_LOG_METHOD_FATAL}
        );
    }

    @Override
    public Tracker getTracker(String interceptedClz, String interceptedMethod, Object thisObj, Object[] args) {
        // Taken before any other work so the record's time is the moment the logging call was
        // entered.
        long logTime = System.currentTimeMillis();
        // With no tracker open there is no trace to attach the log to, so the sequence book entry
        // is removed and nothing is recorded.
        if (SequenceSpace.SEQUENCE_BOOK.get().currentTrackersCount() == 0) {
            SequenceSpace.SEQUENCE_BOOK.remove();
            return null;
        }

        // Every matched signature has parameters, so an empty array is unexpected; it is logged as
        // a warning and the call is ignored.
        if (args == null || args.length == 0) {
            StringBuilder sb = new StringBuilder("[");
            sb.append(Log4jInterceptorDefinition.class.getSimpleName()).append("] ").append(interceptedClz).append(".");
            sb.append(interceptedMethod).append(" received zero arguments!");
            JavaAgent.logger.warn(sb.toString());
            return null;
        }

        try{

            // The SLF4J overloads that lead with a Marker, e.g. error(marker, "msg", ex), are
            // reduced to {"msg", ex}. The rest of the method then sees the same
            // message-then-throwable layout as the other overloads.
            if(args[0] !=null && args[0].getClass().getName().endsWith("Marker")){
                args = new Object[]{args[1],args[2]};
            }

            String message = null;
            String logMethod = null;
            
            // For log(Priority, Object, Throwable) the level comes from the priority argument
            // rather than the method name, and the message sits in the second slot.
            if ("log".equals(interceptedMethod)) {
                // Log4J
                String log4JPriorityAsStr = args[0].toString().toLowerCase();
                if (!LOG4J_LOG_METHOD_PRIORITY_PATTERN.matcher(log4JPriorityAsStr).matches()) {
                    return null;
                }
                message = args.length > 1 ? args[1].toString() : "";
                logMethod = log4JPriorityAsStr;
            } else {
                // String concatenation turns a null message into the text "null" instead of
                // throwing, and surrounding whitespace is trimmed.
                message = (args[0] + "").trim();
                logMethod = interceptedMethod;
            }

            ErrorThrowable loggedTh = createLoggedThrowable(args);
            ErrorRecord logRecord = createLogRecord(logMethod, logTime, message, loggedTh);

            // The record is stored before the configuration check below, so it is kept even when
            // no tracker is returned.
            SequenceSpace.SEQUENCE_BOOK.get().getLogRecordBag().add(logRecord);

            // A tracker is only needed when the data exporter or ART is on; with both off, the
            // stored record alone is kept.
            if (!JavaAgent.getInstance().getAgentConfig().isDataExporterEnabled()&& !JavaAgent.getInstance().getAgentConfig().isARTEnabled()) {
                return null;
            }

            return new LoggedErrorTracker(logMethod, loggedTh);
        }
        catch(Exception e){
            // Any Exception while reading the arguments is logged with its cause and the method
            // falls through to return null instead of propagating it.
            StringBuilder sb = new StringBuilder("[")
                .append(Log4jInterceptorDefinition.class.getSimpleName())
                .append("] ")
                .append(interceptedClz)
                .append('.')
                .append(interceptedMethod)
                .append(" unable to record the logging");
            JavaAgent.logger.log(Level.WARN, sb.toString(), e);
        }
        return null;
    }
}
