/*
 * Records an error's time, class name and message as a three-entry map, written as a flat JSON
 * object. SpanInfo builds one for each span that carries an error.
 */
package com.calvodex.apminsight.agent.art;

import com.calvodex.apminsight.agent.tracing.exception.ErrorThrowable;
import com.calvodex.org.json.simple.JSONObject;
import com.calvodex.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class ExceptionInfo implements ARTConstants, JSONStreamAware {

    private Map<String, Object> exceptionInfo = new HashMap<>();

    /**
     * Only the simple class name is kept, so java.io.IOException is recorded as IOException.
     * errorCause is dereferenced at once, so it must be non-null, and a null message is stored as
     * a null value.
     */
    public ExceptionInfo(long time, Throwable errorCause) {
        exceptionInfo.put(ERROR_TIME, time);
        exceptionInfo.put(ERROR_CLASS, errorCause.getClass().getSimpleName());
        exceptionInfo.put(ERROR_STR, errorCause.getLocalizedMessage());
    }

    /**
     * Fills the same three keys from the ErrorThrowable's own accessors. SpanInfo uses this
     * constructor for errors reported by a LoggedErrorTracker.
     */
    public ExceptionInfo(long time, ErrorThrowable errorThrowable) {
        exceptionInfo.put(ERROR_TIME, time);
        exceptionInfo.put(ERROR_CLASS, errorThrowable.getThrowableClass());
        exceptionInfo.put(ERROR_STR, errorThrowable.getThrowableLocalizedMessage());
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        JSONObject.writeJSONString(exceptionInfo, out);
    }

    public String toString() {
        return exceptionInfo.toString();
    }
}
