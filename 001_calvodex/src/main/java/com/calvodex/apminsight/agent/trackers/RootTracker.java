package com.calvodex.apminsight.agent.trackers;

import com.calvodex.apminsight.agent.sequence.SequenceType;

/**
 * The first tracker of a transaction; it names the transaction and carries its trace id.
 */
public interface RootTracker extends Tracker {

    String getTraceID();

    SequenceType getSequenceType();

    String getSequenceName();

    String getUnnormalizedSeqName();

    String getSequenceNameSpace();

    boolean isErrorTxn();
}
