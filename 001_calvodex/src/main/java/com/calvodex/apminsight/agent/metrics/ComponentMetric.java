/*
 * Aggregates a transaction's calls to components, keyed by component and address, into a call
 * count, total time and error count; each key object also gathers HTTP client byte sizes and
 * response codes. Single calls go through the recordComponentData overloads, which all end in the
 * four-argument one, and whole metrics merge through the ComponentMetric overload. For output,
 * getDataInList puts a summary number list first. It then adds one map holding the component
 * entries, the error response time, the business flag, resource consumption and log counts.
 */
package com.calvodex.apminsight.agent.metrics;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.util.InetAddressUtil;
import com.calvodex.apminsight.agent.util.JavaAgentUtil;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.json.simple.JSONArray;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.calvodex.apminsight.agent.metric.MetricConstants.*;

/**
 * Data Container and operations for external calls executed from a transaction
 */
public class ComponentMetric extends ResourceConsumptionMetric{

    /**
     * Positions in each component's Integer[3] counter array.
     */
    private static final byte COUNT_INDEX=0, TIME_INDEX=1, ERROR_INDEX=2;
    /**
     * ComponentInfo equality covers only component and address, so instanceId and HTTP stats live
     * on the stored key object and must be updated through that exact instance.
     */
    protected Map<ComponentInfo, Integer[]> componentData = new HashMap<ComponentInfo, Integer[]>();
    protected int threadCpuTime=0;
    protected boolean isBusinessTxn=false;

    /**
     * A null address becomes "" in ComponentInfo, so calls without an address share one entry per
     * component.
     */
    public ComponentInfo recordComponentData(Component component, int time, boolean isErroneous) {
        return recordComponentData(component, null, time, isErroneous);
    }

    public ComponentInfo recordComponentData(Component component, String address, String instanceId, int time, boolean isErroneous) {
        ComponentInfo cInfo =  recordComponentData(component, address, time, isErroneous);
        // Overwrites instanceId on the shared key on each call, so the last caller's value, null
        // included, is the one written out.
        cInfo.instanceId = instanceId;
        return cInfo;
    }

    public ComponentInfo recordComponentData(Component component, String address, String instanceId, int time, boolean isErroneous, Map<String, Object> httpClientData) {
       ComponentInfo cInfo = recordComponentData(component, address, instanceId, time, isErroneous);
       // HTTP stats go onto the key returned above, which is the map's own key when the entry
       // already exists.
       if ( httpClientData != null && !httpClientData.isEmpty()) {
           cInfo.setHttpClientData(httpClientData);
       }
       return cInfo;
    }

    /**
     * Looks up a probe key. When it is found, the method scans the key set for the stored equal
     * instance, because HashMap does not hand back its key, so that later changes reach the
     * serialized key. A new key is stored only while the map is below getComponentsPerTxnLimit.
     * Past the limit, the counters are updated on a detached array and the returned key is not in
     * the map, so that call's data is not reported.
     */
    public ComponentInfo recordComponentData(Component component, String address, int time, boolean isErroneous) {
        ComponentInfo c = new ComponentInfo(component, address);
        Integer[] value = componentData.get(c);
        if (value != null) {
            for (ComponentInfo existingInfo : componentData.keySet()) {
                if (existingInfo.equals(c)) {
                    c = existingInfo;
                    break;
                }
            }
        } else {
            value = new Integer[]{0, 0, 0};
            if (componentData.size() < JavaAgent.getInstance().agentConfig.getComponentsPerTxnLimit()) {
                componentData.put(c, value);
            }
        }
        // Each counter is unboxed, incremented and reboxed; int overflow wraps silently.
        value[COUNT_INDEX]++;
        value[TIME_INDEX] += time;
        if (isErroneous){
            value[ERROR_INDEX]++;
        }
        return c;
    }

    /**
     * Adds counters key by key; a null argument is ignored, and unlike the single-call path, new
     * keys are added without the per-transaction limit check.
     */
    public void recordComponentData(ComponentMetric componentMetric){
        if(componentMetric != null){
            Integer[] value;
            ComponentInfo targetInfo;
            for (Map.Entry<ComponentInfo, Integer[]> entry : componentMetric.componentData.entrySet()) {
                ComponentInfo sourceInfo = entry.getKey();
                value = componentData.get(sourceInfo);
                targetInfo = null;
                if (value != null) {
                    // For an existing key, the stored instance is found so HTTP stats merge into
                    // it; its instanceId is kept rather than replaced by the source's.
                    for (ComponentInfo existingInfo : componentData.keySet()) {
                        if (existingInfo.equals(sourceInfo)) {
                            targetInfo = existingInfo;
                            break;
                        }
                    }
                } else {
                    value = new Integer[]{0, 0, 0};
                    // The fresh key copies component, address and instanceId but starts with empty
                    // HTTP stats, which mergeHttpClientData then fills from the source.
                    targetInfo = new ComponentInfo(sourceInfo.component,sourceInfo.address);
                    targetInfo.instanceId = sourceInfo.instanceId;
                    componentData.put(targetInfo, value);
                }
                value[COUNT_INDEX] += entry.getValue()[COUNT_INDEX];
                value[TIME_INDEX] += entry.getValue()[TIME_INDEX];
                value[ERROR_INDEX] += entry.getValue()[ERROR_INDEX];
                if ( targetInfo != null) {
                    mergeHttpClientData(targetInfo, sourceInfo);
                }
            }
        }
    }

    public void markAsBusinessTxn(boolean isBusinessTxn){
        this.isBusinessTxn = isBusinessTxn;
    }

    /**
     * Loads the gathered Component Metric data into the given map.
     *
     * @return  the given map, holding the per component name, response time, count,
     * error count and address details, the error response time and the business transaction flag
     */
    protected Map<String,Object> getComponentMetricDataInMap(Map<String,Object> sack){
        List<Object> componentMetricData;
        componentMetricData = new ArrayList<Object>();
        Map<String,Object> componentData;
        // Each component gets its own LinkedHashMap, so the JSON keeps its key order.
        for(Map.Entry<ComponentInfo, Integer[]> entry : this.componentData.entrySet()){
            componentData = new LinkedHashMap<String,Object>();
            Component component = entry.getKey().component;
            String componentAddr=entry.getKey().address;
            componentData.put(METRIC_JSON_COMPONENT_NAME, component.toString());
            componentData.put(METRIC_JSON_COMPONENT_TIME,entry.getValue()[TIME_INDEX]);
            componentData.put(METRIC_JSON_COMPONENT_COUNT, entry.getValue()[COUNT_INDEX]);
            componentData.put(METRIC_JSON_COMPONENT_ERROR, entry.getValue()[ERROR_INDEX]);
            componentData.put(METRIC_JSON_COMPONENT_ISEXTERNAL,component.isExternal()?1:0);
            // Address details and instance_id are written only when an address was recorded; ip,
            // host and port are each derived from the address string by InetAddressUtil.
            if(!StringUtils.isEmptyString(componentAddr)){
                componentData.put(METRIC_JSON_COMPONENT_IP, InetAddressUtil.getIPAddress(componentAddr));
                componentData.put(METRIC_JSON_COMPONENT_HOST, InetAddressUtil.getHostName(componentAddr));
                componentData.put(METRIC_JSON_COMPONENT_PORT,InetAddressUtil.getPort(componentAddr));
                if(entry.getKey().instanceId!= null) {
                    componentData.put("instance_id", entry.getKey().instanceId);
                }
            }
            Map<String, Object> httpClientData = entry.getKey().getHttpClientData();
            // HTTP client entries such as bytes_in and httpcode go straight into the component map
            // rather than into a nested map; getHttpClientData returns null when nothing was
            // recorded.
            if(httpClientData!=null && !httpClientData.isEmpty()){
                componentData.putAll(httpClientData);
            }

            componentMetricData.add(componentData);
        }
        sack.put(METRIC_JSON_COMPONENTS,componentMetricData);
        sack.put(ERROR_TXN_RESPONSE_TIME,error_rt);
        // The business flag key is written only when true, so its absence means false.
        if(isBusinessTxn){
            sack.put(IS_BUSINESS_TRANSACTION,isBusinessTxn);
        }

        return sack;
    }

    /**
     * Loads the gathered Component Metric data in the form of List.
     *
     * @return  A list, which contains the response time summary
     * (response time, min, max, count, error count) followed by the
     * component, resource consumption and log count data map.
     */
    @Override
    protected List getDataInList() {

        List dataList;
        // responseTime, minRT, maxRT, count, errorCount
        Number[] n = new Number[]{responseTime, (minRT == Long.MAX_VALUE ? 0 : minRT), maxRT, count, errorCount};	// minRT is set to Long MAX if no requests have been processed
        dataList = new ArrayList(5);
        dataList.add(Arrays.asList(n));

        Map<String,Object> sack=new LinkedHashMap<String, Object>();
        // The sack joins the list before the next two calls fill it; because they write into the
        // same map object, their entries still appear in the output.
        dataList.add(this.getComponentMetricDataInMap(sack));
        getResourceConsumptionDataInMap(sack);
        getLogCountDataInMap(sack);

        return dataList;
    }

    /**
     * To write the collected data in JSON Format
     * @param out
     */
    @Override
    public void writeJSONString(Writer out) throws IOException {
        JSONArray.writeJSONString(getDataInList(), out);
    }

    @Override
    public String toString() {
        return JavaAgentUtil.listToString(getDataInList());
    }
    private void mergeHttpClientData(ComponentInfo target, ComponentInfo source) {
        // Min and max merge only when the source recorded values, so its Long.MAX_VALUE and 0
        // starting values never reach the target. Example: a target with min 100, max 300, count 2
        // plus a source with min 50, max 200, count 1 gives min 50, max 300, count 3.
        if (source.bytesIN_count > 0) {
            target.bytesIN_min = Math.min(target.bytesIN_min, source.bytesIN_min);
            target.bytesIN_max = Math.max(target.bytesIN_max, source.bytesIN_max);
            target.bytesIN += source.bytesIN;
            target.bytesIN_count += source.bytesIN_count;
        }
        if (source.bytesOUT_count > 0) {
            target.bytesOUT_min = Math.min(target.bytesOUT_min, source.bytesOUT_min);
            target.bytesOUT_max = Math.max(target.bytesOUT_max, source.bytesOUT_max);
            target.bytesOUT += source.bytesOUT;
            target.bytesOUT_count += source.bytesOUT_count;
        }
        for (Map.Entry<Integer, Integer> codeEntry : source.httpRespCodes.entrySet()) {
            // The overridden put adds rather than replaces, so a target of {200: 3} merged with a
            // source of {200: 2} becomes {200: 5}.
            target.httpRespCodes.put(codeEntry.getKey(), codeEntry.getValue());
        }

    }

    /**
     * Map key for one component at one address; it also carries an instance id and HTTP client
     * aggregates that equals and hashCode ignore.
     */
    public static class ComponentInfo{
        private Component component;
        private String address;
        private String instanceId;
        /**
         * Long.MAX_VALUE lets the first recorded size become the minimum; getHttpClientData
         * reports 0 if it was never replaced.
         */
        long bytesIN_min=Long.MAX_VALUE, bytesIN_max=0, bytesIN=0;// min, max, total
        int bytesIN_count = 0;                                           // number of recorded values
        long bytesOUT_min=Long.MAX_VALUE, bytesOUT_max=0, bytesOUT=0;  // min, max, total
        int bytesOUT_count = 0;                                         // number of recorded values
        // put adds the new count to any count already stored for the response code
        Map<Integer, Integer> httpRespCodes = new HashMap<Integer, Integer>() {
            @Override
            public Integer put(Integer key, Integer value) {
                // Stores the value first, then on a repeated key stores old plus value and returns
                // the old count; put(404, 1) twice leaves 2.
                Integer old = super.put(key, value);
                if(old != null) {
                    super.put(key, old + value);
                }
                return old;
            }
        };

        ComponentInfo(Component component, String address){
            this.component = component;
            // A null or empty address is stored as "", which lets equals and hashCode call address
            // methods without a null check.
            this.address = !StringUtils.isEmptyString(address) ? address : "";
        }

        /**
         * Sizes must be Long and the code must be an Integer, or the casts throw; negative sizes
         * such as -1 are skipped and not counted.
         */
        public void setHttpClientData(Map<String , Object> httpClientData){
            if ( httpClientData == null || httpClientData.isEmpty()) {
                return;
            }
            if (httpClientData.containsKey(HTTP_REQUEST_SIZE)){
                long bytesIn = (Long)httpClientData.get(HTTP_REQUEST_SIZE);
                if(bytesIn>-1) {
                    bytesIN_min = Math.min(bytesIn, bytesIN_min);
                    bytesIN_max = Math.max(bytesIn, bytesIN_max);
                    bytesIN += bytesIn;
                    bytesIN_count++;
                }
            }
            if (httpClientData.containsKey(HTTP_BYTES_WRITTEN)){
                long bytesOut = (Long)httpClientData.get(HTTP_BYTES_WRITTEN);
                if(bytesOut>-1) {
                    bytesOUT_min = Math.min(bytesOut, bytesOUT_min);
                    bytesOUT_max = Math.max(bytesOut, bytesOUT_max);
                    bytesOUT += bytesOut;
                    bytesOUT_count++;
                }
            }

            if (httpClientData.containsKey(HTTP_RESPONSE_CODE)){
                Integer httpRespCode = (Integer)httpClientData.get(HTTP_RESPONSE_CODE);
                // Each call counts one response for its code through the summing put.
                httpRespCodes.put(httpRespCode,1);
            }
        }

        public Map<String, Object> getHttpClientData(){
            Map<String, Object> result = new HashMap<>();
            if(bytesIN_count > 0){
                // Lists are [min, max, total, count]; in-sizes 100 and 300 give [100, 300, 400,
                // 2].
                List<Number> bytesINList = Arrays.asList(new Number[]{bytesIN_min == Long.MAX_VALUE ? 0 : bytesIN_min, bytesIN_max, bytesIN, bytesIN_count});
                result.put(HTTP_BYTES_IN,bytesINList);
            }
            if(bytesOUT_count > 0){
                List<Number> bytesOUTList = Arrays.asList(new Number[]{bytesOUT_min == Long.MAX_VALUE ? 0 : bytesOUT_min, bytesOUT_max, bytesOUT, bytesOUT_count});
                result.put(HTTP_BYTES_OUT,bytesOUTList);
            }
            if (!httpRespCodes.isEmpty()) {
                result.put(HTTP_RESPONSE_CODE, httpRespCodes);
            }
            // Returns null rather than an empty map when nothing was recorded.
            return result.isEmpty() ? null : result;
        }

        @Override
        public boolean equals(Object o){
            ComponentInfo cInfo = (ComponentInfo) o;
            // Components are compared by reference. The argument is cast without a type check, so
            // it must be a ComponentInfo.
            return component == cInfo.component && address.equals(cInfo.address);
        }

        @Override
        public int hashCode(){
            // Combines the same two fields that equals uses, which keeps hashing consistent with
            // equality.
            return component.hashCode()^address.hashCode();
        }
    }
}
