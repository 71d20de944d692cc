/*
 * Packages memory-leak data for one context into the apm envelope, under memleak.value with
 * data=true. Unlike the JVM and dependency payloads, the application info comes from the
 * ContextInfo passed in. The data is therefore reported for that context rather than for the
 * default one.
 */
package com.calvodex.apminsight.agent.art;

import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.org.json.simple.JSONObject;
import com.calvodex.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemoryLeakInfo implements ARTConstants, JSONStreamAware {
    private ContextInfo contextInfo;
    private List<Object> data;

    /**
     * Both references are kept as given. A null contextInfo only fails when getFinalFormat
     * dereferences it during serialisation.
     */
    public MemoryLeakInfo(ContextInfo contextInfo, List<Object> data) {
        this.contextInfo= contextInfo;
        this.data = data;
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        JSONObject.writeJSONString(getFinalFormat(), out);
    }

    private Map getFinalFormat() {
        Map<String, Object> leakDataMap = new HashMap<>();
        leakDataMap.put(DATA, true);
        leakDataMap.put(VALUE, data);

        // This local map shadows the data field. The field's list was already placed in
        // leakDataMap above.
        Map<String, Object> data = new HashMap<>();
        data.put(DATA, true);
        data.put(APPLICATION_INFO, contextInfo.getAppInfo());
        data.put(MEMLEAK, leakDataMap);

        Map<String, Object> finalData = new HashMap<>();
        finalData.put(APM, data);
        return finalData;
    }
}
