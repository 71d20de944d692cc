package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.metric.TraceReason;

import java.util.HashSet;
import java.util.Set;

/**
 * What a transaction's trace is judged by. The profile of a namespace's first trace is kept, and
 * later transactions are compared against it with isHighProfile.
 */
public class TransactionTraceProfile {

    private int duration;

    private boolean distributedTrace;

    private int httpErrRespCode;

    private int externalCallCount;

    private int sqlTime;

    private int traceReason;

    private int exceptionCount;

    private final Set<String> exceptionNames = new HashSet<String>();

    /**
     * True when the other profile deserves a trace over the kept one: it has an exception class
     * not seen yet (the reason becomes NEW_EXCEPTION), a weightier reason (reason values grow with
     * priority), or the same reason and a higher duration, exception count, SQL time, external call
     * count or HTTP error code. The kept profile takes over the higher values, and its reason is
     * the one the new trace is stored with.
     */
    public boolean isHighProfile(TransactionTraceProfile other) {
        if (!exceptionNames.containsAll(other.exceptionNames)) {
            exceptionNames.addAll(other.exceptionNames);
            traceReason = TraceReason.NEW_EXCEPTION.getValue();
            return true;
        }
        boolean higher = other.traceReason > traceReason || (other.traceReason == traceReason && (other.duration > duration
                || other.exceptionCount > exceptionCount || other.sqlTime > sqlTime || other.externalCallCount > externalCallCount
                || other.httpErrRespCode > httpErrRespCode));
        if (higher) {
            traceReason = other.traceReason;
            duration = Math.max(duration, other.duration);
            exceptionCount = Math.max(exceptionCount, other.exceptionCount);
            sqlTime = Math.max(sqlTime, other.sqlTime);
            externalCallCount = Math.max(externalCallCount, other.externalCallCount);
            httpErrRespCode = Math.max(httpErrRespCode, other.httpErrRespCode);
        }
        return higher;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    public void setIsDistributedTrace(boolean distributedTrace) {
        this.distributedTrace = distributedTrace;
    }

    public boolean isDistributedTrace() {
        return distributedTrace;
    }

    public void setHttpErrRespCode(int httpErrRespCode) {
        this.httpErrRespCode = httpErrRespCode;
    }

    public void incrementExtCallCount() {
        externalCallCount++;
    }

    public int getExternalCallCount() {
        return externalCallCount;
    }

    public void addSQLTime(int time) {
        sqlTime += time;
    }

    public void setTraceReason(int traceReason) {
        this.traceReason = traceReason;
    }

    public int getTraceReason() {
        return traceReason;
    }

    public void setExceptionCount(int exceptionCount) {
        this.exceptionCount = exceptionCount;
    }

    public void addExceptionName(String name) {
        exceptionNames.add(name);
    }
}
