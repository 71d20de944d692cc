/*
 * Flattens one finished transaction into a JSON record: the constructor copies timing, thread,
 * trace and custom fields from the raw data and its root tracker, adding HTTP details only for web
 * requests. getDataInMap lays these out in a fixed key order and drops unset values. Both
 * writeJSONString and toString go through that same map.
 */
package com.calvodex.apminsight.agent.art;

import com.calvodex.apminsight.agent.sequence.SequenceType;
import com.calvodex.apminsight.agent.trackers.RootTracker;
import com.calvodex.apminsight.agent.trackers.WebSeqRootTracker;
import com.calvodex.org.json.simple.JSONObject;
import com.calvodex.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class TransactionInfo implements ARTConstants,JSONStreamAware{
	
	private int is_async;
    private int transaction_type;
    private int dt_count;
	
    private int httpcode;
	private long bytes_in,bytes_out;

    private long thread_id;
    private long s_time;
    private long e_time;
    private long cputime;
    private long memalloc;

    private String http_host;
	private String t_name,normalised_tname;
	private String http_method_name;
	private String http_query_str;
	private String trace_id;
	private String session_id;
    private String thread_name;
    private Map<String,List<String>> custom_params;
    private Map<String,List<String>> http_headers,http_input_params;
    private Map<String, Object> origin;

	public TransactionInfo(RawTransactionData rawData) {
		
		RootTracker rootTracker = rawData.getRootTracker();

        is_async = rawData.isAsyncRoot()?1:0;
        // Only WEB_HTTP roots count as web (1); this flag later guards the cast to
        // WebSeqRootTracker, so a non-web root never reaches the HTTP getters.
        transaction_type = (rootTracker.getSequenceType() == SequenceType.WEB_HTTP) ? 1 : 0;
		trace_id= rawData.getTraceid();
        t_name = rootTracker.getUnnormalizedSeqName();
        normalised_tname = rootTracker.getSequenceName();
        s_time = rootTracker.getStartTime();
        // End time is derived: for example, start 1000 plus duration 250 gives 1250.
        e_time = s_time + rootTracker.getDuration();

        if(transaction_type == 1) {
			WebSeqRootTracker tracker = (WebSeqRootTracker)rootTracker;
			http_host = tracker.getHttpHost();
			httpcode = tracker.getHttpRespCode();
			bytes_in = tracker.getHttpRequestSize();
			bytes_out = tracker.getHttpBytesWritten();
			http_method_name=tracker.getHttpMethod();
			http_headers=tracker.getHttpHeaders();
            http_input_params=tracker.getHttpParams();
            origin = rawData.getOrigin();
		}

        // CPU time arrives in nanoseconds and is truncated to milliseconds: 2,500,000 ns becomes
        // 2, while 900,000 ns becomes 0 and is later omitted.
        cputime = TimeUnit.NANOSECONDS.toMillis(rawData.getCputime());
        // Allocation is divided by 1024 with integer division: 3000 becomes 2, and anything under
        // 1024 becomes 0 and is omitted.
        memalloc = rawData.getMemoryAlloc()/1024;
		thread_name = rawData.getThreadName();
		thread_id = rawData.getThreadId();
		custom_params = rawData.getCustomParams();
		dt_count = (int) rawData.getDtCallCount();
	}

	private Map<String, Object> getDataInMap(){
        
		// A LinkedHashMap keeps keys in insertion order, so the JSON output follows the order of
		// the puts below.
		Map<String, Object> mapData = new LinkedHashMap<String, Object>();
		mapData.put("async", is_async);
        mapData.put("transaction_type", transaction_type);
		mapData.put("trace_id", trace_id);
        mapData.put("t_name", t_name);
		mapData.put("normalised_tname",normalised_tname);
		mapData.put("http_method_name",http_method_name);
		mapData.put("http_query_str",http_query_str);
		mapData.put("http_host",http_host);
		mapData.put("http_headers", http_headers);
        mapData.put("http_input_params",http_input_params);
		mapData.put("session_id", session_id);
		
		// Non-web transactions leave bytes_in and bytes_out at 0, which passes these checks and is
		// written, whereas httpcode 0 fails its check and is left out.
		if(bytes_in >=0) mapData.put("bytes_in", bytes_in);
		if(bytes_out >=0) mapData.put("bytes_out", bytes_out);
        if(httpcode > 0) mapData.put("httpcode", httpcode);
        
        mapData.put("s_time", s_time);
		mapData.put("e_time", e_time);
		
		if(cputime > 0) mapData.put("cputime", cputime);
		if(memalloc > 0) mapData.put("memalloc", memalloc);
		
		mapData.put("thread_id", thread_id);
		mapData.put("thread_name", thread_name);
		
		if(dt_count > 0) mapData.put("dt_count", dt_count);
		
		mapData.put("custom_params", custom_params);

        mapData.put("origin", origin);

		// Nulls from the puts above, such as the HTTP fields of a non-web transaction, are
		// stripped so they never appear in the output.
		mapData.entrySet().removeIf(entry -> entry.getValue() == null);

		return mapData;
	}
	
	@Override
	public void writeJSONString(Writer out) throws IOException {
		JSONObject.writeJSONString(getDataInMap(), out);
	}

	@Override
	public String toString() {
		return getDataInMap().toString();
	}
}
