/*
 * Lists the reasons a trace can be captured; each value is a distinct single bit, so several
 * reasons can be OR-ed into one int and tested by mask.
 */
package com.calvodex.apminsight.agent.metric;

public enum TraceReason {	
	
	SEQUENCE_HIGH_RESPONSETIME (0x01),
	HIGH_EXT_COMPONENT_THROUGHPUT (0x02),
	SQL_EXECUTION_DELAYED (0x04),
	DISTRIBUTED_TRACE_PRESENT (0x08),
	POINTCUT_EXPERIENCED_EXCEPTION(0x10),
	NEW_EXCEPTION(0x20),
	SYNTHETIC_MONITORING_TRACE(0x40);
	
	int value;
	
	TraceReason(int value) {
		this.value = value;
	}
	
	public int getValue()
	{
		return value;
	}
}
