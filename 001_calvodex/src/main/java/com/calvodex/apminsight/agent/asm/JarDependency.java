/*
 * Holds one library's vendor, product, version, jar path and package URL, and writes them as a
 * JSON object. The keys are the MetricConstants names in insertion order, and null fields are left
 * out.
 */
package com.calvodex.apminsight.agent.asm;

import com.calvodex.apminsight.agent.metric.MetricConstants;
import com.calvodex.org.json.simple.JSONObject;
import com.calvodex.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One library found in a jar. VOID_DEPENDENCY marks a jar that was read but named no library.
 */
public class JarDependency implements JSONStreamAware, MetricConstants {

    /**
     * All fields are null, so its map is empty and it writes {}.
     */
    public static final JarDependency VOID_DEPENDENCY = new JarDependency(null, null, null, null, null);

    private final String vendor;
    private final String product;
    private final String version;
    private final String path;
    private final String purl;

    public JarDependency(String vendor, String product, String version, String path, String purl) {
        this.vendor = vendor;
        this.product = product;
        this.version = version;
        this.path = path;
        this.purl = purl;
    }

    private Map<String, Object> getDataInMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(DEP_VENDOR, vendor);
        map.put(DEP_PRODUCT, product);
        map.put(DEP_VERSION, version);
        map.put(DEP_FILEPATH, path);
        map.put(DEP_PURL, purl);
        // Null values are removed so that absent fields omit their key rather than writing null; a
        // dependency with only product and path writes two keys.
        map.values().removeIf(v -> v == null);
        return map;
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
