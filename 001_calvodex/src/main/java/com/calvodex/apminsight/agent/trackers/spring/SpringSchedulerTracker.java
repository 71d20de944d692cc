/*
 * Builds a readable label for an intercepted Spring scheduled-task call from the intercepted class
 * and method names plus a two-slot schedule array (start, frequency in ms), falling back to the
 * inherited signature if building it fails.
 */
package com.calvodex.apminsight.agent.trackers.spring;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.util.StringUtils;

public class SpringSchedulerTracker extends DefaultTracker {

    private final String[] schedInfo;

    public SpringSchedulerTracker(BasicPointcutProperties pointcutProperties, Object thiz, String[] schedInfo) {
        super(pointcutProperties, thiz, schedInfo);
        this.schedInfo = schedInfo;
    }

    public String getTrackerSignature() {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("[SpringScheduledTask]");
            // Keeps only the part after the last '/', e.g. "com/x/ReportJob" becomes "ReportJob";
            // with no '/', lastIndexOf gives -1 and the whole name is kept.
            sb.append(" ").append(pointcutProperties.getInterceptedClassName().substring(pointcutProperties.getInterceptedClassName().lastIndexOf('/') + 1));
            sb.append(".").append(pointcutProperties.getInterceptedMethodName()).append("()");
            // Reads indexes 0 and 1, so a null or shorter array throws and ends in the fallback
            // below.
            if (!StringUtils.isEmptyString(schedInfo[0])) {
                sb.append(" | Start: ").append(schedInfo[0]);
            }
            if (!StringUtils.isEmptyString(schedInfo[1])) {
                sb.append(" | Frequency: ").append(schedInfo[1]).append(" ms");
            }

            return sb.toString();
        } catch(Throwable th) {
            JavaAgent.logger.debug("[SpringSchedulerTracker] Exception in getTrackerSignature: "+th.getMessage());
        }
        // Reached only when an exception was caught above.
        return super.getTrackerSignature();
    }
}
