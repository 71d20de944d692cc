package com.calvodex.apminsight.agent.sequence;

/**
 * Owns the store of transaction traces waiting for the next upload.
 */
public class SequenceService {

    private static final SequenceService INSTANCE = new SequenceService();

    private final SequenceTraceStore sequenceTraceStore = new SequenceTraceStore();

    public static SequenceService getInstance() {
        return INSTANCE;
    }

    public SequenceTraceStore getSequenceTraceStore() {
        return sequenceTraceStore;
    }
}
