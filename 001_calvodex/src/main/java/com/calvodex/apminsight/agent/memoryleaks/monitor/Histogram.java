package com.calvodex.apminsight.agent.memoryleaks.monitor;

import com.calvodex.org.json.simple.JSONArray;
import com.calvodex.org.json.simple.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Element classes of one watched object, with their counts and shallow sizes in bytes. When the
 * elements could not all be read, error_info says why and error_params gives the details.
 */
public class Histogram {

    private long objectUUID;
    private final Map<String, long[]> classes = new LinkedHashMap<>();
    private long sizeInBytes;
    private String errorInfo;
    private List<Object> errorParams;

    public void add(Object element, long bytes) {
        String className = element == null ? "null" : element.getClass().getName();
        long[] entry = classes.get(className);
        if (entry == null) {
            entry = new long[2];
            classes.put(className, entry);
        }
        entry[0]++;
        entry[1] += bytes;
        sizeInBytes += bytes;
    }

    public void addBytes(long bytes) {
        sizeInBytes += bytes;
    }

    public void setError(String errorInfo, List<Object> errorParams) {
        this.errorInfo = errorInfo;
        this.errorParams = errorParams;
    }

    public void setObjectUUID(long objectUUID) {
        this.objectUUID = objectUUID;
    }

    /**
     * A new object on each call, as callers add their own keys to it.
     */
    public JSONObject getHistogramAsJson() {
        JSONObject json = new JSONObject();
        json.put("id", objectUUID);
        JSONArray histogram = new JSONArray();
        for (Map.Entry<String, long[]> entry : classes.entrySet()) {
            JSONObject row = new JSONObject();
            row.put("class_name", entry.getKey());
            row.put("count", entry.getValue()[0]);
            row.put("size_in_bytes", entry.getValue()[1]);
            histogram.add(row);
        }
        json.put("histogram", histogram);
        json.put("size_in_bytes", sizeInBytes);
        json.put("error_info", errorInfo);
        json.put("error_params", errorParams);
        return json;
    }
}
