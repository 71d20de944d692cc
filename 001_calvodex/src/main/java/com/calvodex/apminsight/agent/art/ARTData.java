/*
 * Puts one transaction's application info, transaction info and span list into the nested JSON
 * envelope described below and streams it through JSONStreamAware. The application info is fixed
 * at construction, while the transaction info and the spans arrive later through setters.
 * writeJSONString and toString both rebuild the map on every call, so they write whatever has been
 * set at that moment.
 */
package com.calvodex.apminsight.agent.art;

import com.calvodex.org.json.simple.JSONObject;
import com.calvodex.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Transaction data packet, written in this format:
 * { "apm": {
 *   "data": true,
 *   "application_info": { ... },
 *   "transaction_info": { ... },
 *   "method_info": { "span_info": [ { ... } ] }
 * } }
 * "method_info" is left out when no spans are set.
 */
public class ARTData implements ARTConstants, JSONStreamAware {

    private ApplicationInfo apmInfo;
    private TransactionInfo txnInfo;
    private List<SpanInfo> spansList;

    /**
     * A null application info is rejected with a checked Exception, so no packet exists without
     * application_info. txnInfo gets no such check and is put into the map as null if it is never
     * set.
     */
    public ARTData(ApplicationInfo apmInfo) throws Exception {
        if (apmInfo == null) {
            throw new Exception("ApmInfo is null, stopping data construction");
        }
        this.apmInfo = apmInfo;
    }

    public void setTxnInfo(TransactionInfo txnInfo) {
        this.txnInfo = txnInfo;
    }

    public void setSpansList(List<SpanInfo> spansList) {
        this.spansList = spansList;
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        Map<String, Object> finalData = new HashMap<>();

        // Wraps the inner map under the single apm key, which gives the outer level of the format.
        finalData.put(APM, getFinalFormat());

        JSONObject.writeJSONString(finalData, out);
    }

    private Map getFinalFormat() {
        Map<String, Object> finalData = new HashMap<>();
        Map<String, List<SpanInfo>> spansData;

        finalData.put(DATA, true);
        finalData.put(APPLICATION_INFO, apmInfo);
        finalData.put(TXN_INFO, txnInfo);
        // A null list leaves out method_info completely. An empty list still writes method_info
        // with an empty span_info array.
        if (spansList != null) {
            spansData = new HashMap<>();
            spansData.put(SPAN_INFO, spansList);
            finalData.put(METHOD_INFO, spansData);
        }
        return finalData;
    }

    public String toString() {
        return getFinalFormat().toString();
    }
}
