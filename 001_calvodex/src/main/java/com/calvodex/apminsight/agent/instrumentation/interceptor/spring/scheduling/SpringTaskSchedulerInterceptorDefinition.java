package com.calvodex.apminsight.agent.instrumentation.interceptor.spring.scheduling;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.RootTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.api.CustomAPITracker;
import com.calvodex.apminsight.agent.trackers.spring.SpringSchedulerTracker;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Spring scheduled tasks (@Scheduled) as background transactions. Every run of a task goes through
 * DelegatingErrorHandlingRunnable.run, which opens the root; the @Scheduled method's run
 * (ScheduledMethodRunnable.run) is a SpringSchedulerTracker under it and names the transaction
 * after the method, e.g. "ReportJob.nightly". Start and frequency come from the TaskScheduler
 * call that set the task up (fixed rate or fixed delay).
 */
public class SpringTaskSchedulerInterceptorDefinition extends TracingInterceptorDefinition {

    private static final String ERROR_HANDLING_RUNNABLE = "org/springframework/scheduling/support/DelegatingErrorHandlingRunnable";

    private static final String METHOD_RUNNABLE = "org/springframework/scheduling/support/ScheduledMethodRunnable";

    /**
     * [start, frequency in ms] by the task's text, which a ScheduledMethodRunnable and the
     * runnables Spring wraps it in share (its qualified method name).
     */
    private final Map<String, String[]> schedules = new ConcurrentHashMap<String, String[]>();

    public SpringTaskSchedulerInterceptorDefinition() {
        super(SpringTaskSchedulerInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new InterfaceTypeMatcher("org/springframework/scheduling/TaskScheduler"),
                        new ClassMatcher(ERROR_HANDLING_RUNNABLE),
                        new ClassMatcher(METHOD_RUNNABLE)),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("scheduleAtFixedRate", (String) null),
                        new MethodMatcher("scheduleWithFixedDelay", (String) null),
                        new MethodMatcher("run", "()V")));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        if (!methodName.equals("run")) {
            // (task, [start,] period): the period is a Duration or a long in ms.
            Object period = args[args.length - 1];
            schedules.put(String.valueOf(args[0]), new String[]{args.length > 2 ? String.valueOf(args[1]) : null,
                    String.valueOf(period instanceof Duration ? ((Duration) period).toMillis() : period)});
            return null;
        }
        if (className.equals(ERROR_HANDLING_RUNNABLE)) {
            return seqSpace.isActiveTransaction() ? null : new CustomAPITracker(new BasicPointcutProperties(className, methodName), thisObj, args);
        }
        try {
            Method method = (Method) thisObj.getClass().getMethod("getMethod").invoke(thisObj);
            String taskClass = method.getDeclaringClass().getName();
            BasicPointcutProperties pointcut = new BasicPointcutProperties(taskClass.replace('.', '/'), method.getName());
            if (!seqSpace.isActiveTransaction()) {
                return new CustomAPITracker(pointcut, thisObj, args);
            }
            RootTracker root = seqSpace.getRootTracker();
            if (ERROR_HANDLING_RUNNABLE.equals(root.getPointcutProperties().getInterceptedClassName())) {
                seqSpace.setTransactionName(taskClass.substring(taskClass.lastIndexOf('.') + 1) + "." + method.getName());
            }
            String[] schedInfo = schedules.get(String.valueOf(thisObj));
            return new SpringSchedulerTracker(pointcut, thisObj, schedInfo != null ? schedInfo : new String[2]);
        } catch (Exception e) {
            JavaAgent.logger.debug("[SpringTaskScheduler] Unable to read the scheduled method of {}: {}", thisObj, e.toString());
            return null;
        }
    }
}
