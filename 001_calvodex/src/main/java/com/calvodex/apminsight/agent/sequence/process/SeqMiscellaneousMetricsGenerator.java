/*
 * Adds a sequence's CPU time, memory allocation and error records to its metric data and trace
 * profile. produceMetrics expects one metric object that is both a ResourceConsumptionMetric and a
 * LogCountMetric. Any failure, including a failed cast, is logged and skips the remaining step.
 */
package com.calvodex.apminsight.agent.sequence.process;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.metrics.LogCountMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.metrics.ResourceConsumptionMetric;
import com.calvodex.apminsight.agent.sequence.SequenceBag;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.sequence.TransactionTraceProfile;
import com.calvodex.apminsight.agent.tracing.exception.ErrorRecord;
import com.calvodex.apminsight.agent.tracing.exception.FatalLogRecord;
import com.calvodex.org.apache.logging.log4j.Level;

import java.util.concurrent.TimeUnit;

public class SeqMiscellaneousMetricsGenerator {

    public static void produceMetrics(SequenceHeader sequenceHeader, TransactionTraceProfile txnTraceProfile, MetricData metricData) {
        try {
            generateResourceConsumptionMetric(sequenceHeader.getSeqCpuTimeInNanoSec(), sequenceHeader.getSeqMemoryAllocInBytes(), (ResourceConsumptionMetric) metricData);

            generateExceptionMetric(txnTraceProfile, sequenceHeader.getErrorRecords(), (LogCountMetric) metricData); // the same metric data object records both metrics, hence the explicit type casts
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "[SeqMiscellaneousMetricsGenerator]", th);
        }
    }

    private static void generateResourceConsumptionMetric(long threadCpuTimeInNanoSec, long memoryAllocated, ResourceConsumptionMetric resourceMetricData) {
        // Nanoseconds are truncated to whole milliseconds, so 2,999,999 ns is recorded as 2 ms.
        resourceMetricData.recordResourceData(TimeUnit.NANOSECONDS.toMillis(threadCpuTimeInNanoSec), memoryAllocated);
    }

    private static void generateExceptionMetric(TransactionTraceProfile txnTraceProfile, SequenceBag<ErrorRecord> errorRecords, LogCountMetric logCountMetricData){
        // With no error records, the profile's exception count is left unchanged.
        if(errorRecords == null) return;

        // Each record counts once, even when several records share an exception class.
        txnTraceProfile.setExceptionCount(errorRecords.size());
        for(ErrorRecord errorRecord: errorRecords){
            // A record counts as fatal only if it is a FatalLogRecord, and every record also adds
            // its throwable's class to the profile.
            logCountMetricData.recordLogCountData(errorRecord instanceof FatalLogRecord, errorRecord.getThrowable());
            txnTraceProfile.addExceptionName(errorRecord.getThrowable().getThrowableClass());

        }
    }
}
