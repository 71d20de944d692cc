/*
 * Packages a list of jar dependencies into the apm envelope. The list is kept by reference at
 * construction. On each writeJSONString or toString it is placed under dependencies.value with
 * data=true, next to the default context's application info.
 */
package com.calvodex.apminsight.agent.art;

import com.calvodex.apminsight.agent.asm.JarDependency;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.org.json.simple.JSONObject;
import com.calvodex.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DependenciesInfo implements ARTConstants, JSONStreamAware {

    private List<JarDependency> validDependencies;

    public DependenciesInfo(List<JarDependency> validDependencies) {
        // The list is stored as given, so changes the caller makes later show up in the next
        // serialisation.
        this.validDependencies = validDependencies;
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        JSONObject.writeJSONString(getFinalFormat(), out);
    }

    private Map getFinalFormat() {
        Map<String, Object> dependenciesDataMap = new HashMap<>();
        dependenciesDataMap.put(DATA, true);
        // How each JarDependency appears in the JSON depends on that type's own serialisation.
        dependenciesDataMap.put(VALUE, validDependencies);

        Map<String, Object> data = new HashMap<>();
        data.put(DATA, true);
        // The application info comes from the default context at serialisation time, not from
        // anything captured in the constructor.
        data.put(APPLICATION_INFO, ContextInfoManager.getInstance().getDefaultContextInfo().getAppInfo());
        data.put(DEPENDENCIES_INFO, dependenciesDataMap);

        Map<String, Object> finalData = new HashMap<>();
        finalData.put(APM, data);
        return finalData;
    }

    public String toString() {
        return getFinalFormat().toString();
    }
}
