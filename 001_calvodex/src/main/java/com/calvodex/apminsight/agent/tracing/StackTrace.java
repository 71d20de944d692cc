/*
 * Turns a StackTraceElement array into a list of items that serializes to JSON as an array of
 * [class, method, file, line] arrays. In filtered mode, frames whose class SmartPackageFilter
 * excludes are dropped and the list is capped at the configured threadDumpMaxDepth. If no frame
 * survives, it falls back to frames whose class does not match AGENT_CLASS_PATTERN. Unfiltered
 * mode keeps every frame. Both modes keep the input order, innermost frame first.
 */
package com.calvodex.apminsight.agent.tracing;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.smart.SmartPackageFilter;
import com.calvodex.org.json.simple.JSONArray;
import com.calvodex.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class StackTrace implements JSONStreamAware {

    /**
     * Matched against the whole class name. Used only in the fallback, to leave out frames from
     * the agent's own package prefixes.
     */
    private static final Pattern AGENT_CLASS_PATTERN = Pattern.compile("com.calvodex.apminsight.agent.*|com.calvodex.org.*");

    private List<StackTraceItem> stackTraceList;

    /**
     * Filtering is the default.
     */
    public StackTrace(StackTraceElement[] stackTraceElements) {
        this(stackTraceElements, true);
    }

    public StackTrace(StackTraceElement[] stackTraceElements, boolean isFilterable) {
        // A null or empty array still gets an empty list, so serialization writes [] and toString
        // never hits a null.
        if (stackTraceElements != null && stackTraceElements.length != 0) {
            stackTraceList = new ArrayList<>();
            if (isFilterable) {
                getFilteredStack(stackTraceElements);
            } else {
                getUnalteredStack(stackTraceElements);
            }
        } else {
            stackTraceList = new ArrayList<>();
        }
    }

    /**
     * The size check comes before each add, so at most dumpDepth frames are kept. Example: with
     * depth 3 and ten frames passing the filter, the three innermost are kept.
     */
    private void getFilteredStack(StackTraceElement[] stackTraceElements) {
        SmartPackageFilter smartFilter = SmartPackageFilter.getInstance();
        int dumpDepth = JavaAgent.getInstance().getAgentConfig().threadDumpMaxDepth;
        for (StackTraceElement stacktraceElement : stackTraceElements) {
            if (stackTraceList.size() == dumpDepth) {
                break;
            }

            if (smartFilter.isExcludedPackage(stacktraceElement.getClassName())) {
                continue;
            }
            stackTraceList.add(new StackTraceItem(stacktraceElement));
        }

        /*In case if we fail to pick stack elements after filtering */
        if (stackTraceList.isEmpty()) {
            // The fallback ignores SmartPackageFilter and checks the depth only after adding, and
            // it runs only when the filtered pass kept nothing.
            for (int i = 0; i < stackTraceElements.length; i++) {
                if (!(AGENT_CLASS_PATTERN.matcher(stackTraceElements[i].getClassName()).matches())) {
                    stackTraceList.add(new StackTraceItem(stackTraceElements[i]));
                    if (stackTraceList.size() == dumpDepth) {
                        break;
                    }
                }
            }
        }
    }

    private void getUnalteredStack(StackTraceElement[] stackTraceElements) {
        for (StackTraceElement stacktraceElement : stackTraceElements) {
            stackTraceList.add(new StackTraceItem(stacktraceElement));
        }
    }

    public void writeJSONString(Writer writer) throws IOException {
        // JSONArray serializes each element through StackTraceItem's own writeJSONString.
        JSONArray.writeJSONString(stackTraceList, writer);
    }

    public String toString() {
        return stackTraceList.toString();
    }

    static class StackTraceItem implements JSONStreamAware {

        private final String declaringClass;
        private final String methodName;
        private final String fileName;
        private final int lineNumber;

        public StackTraceItem(StackTraceElement ste) {
            this(ste.getClassName(), ste.getMethodName(), ste.getFileName(), ste.getLineNumber());
        }

        public StackTraceItem(String declaringClass, String methodName, String fileName, int lineNumber) {
            this.declaringClass = declaringClass;
            this.methodName = methodName;
            this.fileName = fileName;
            this.lineNumber = lineNumber;
        }

        public void writeJSONString(Writer writer) throws IOException {
            // Written as a four-element array in a fixed order. A null fileName is written as JSON
            // null.
            JSONArray.writeJSONString(Arrays.asList(declaringClass, methodName, fileName, lineNumber), writer);
        }

        public String toString() {
            return declaringClass + '.' + methodName + "()(" + fileName + ":" + lineNumber + ")";
        }

        public int hashCode() {
            int result;
            // Combines class, method, file (null counts as 0) and line number in the usual
            // 31-multiplier pattern.
            result = 31 * declaringClass.hashCode() + methodName.hashCode();
            result = 31 * result + (fileName == null ? 0 : fileName.hashCode());
            result = 31 * result + lineNumber;
            return result;
        }

        public boolean equals(Object st) {
            // Two items are equal when their string forms match, that is, when class, method, file
            // and line all print the same.
            return st instanceof StackTraceItem && this.toString().equals(st.toString());
        }
    }
}
