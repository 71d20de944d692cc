/*
 * Holds the identifying fields of one monitored application and writes them as a flat JSON object:
 * type fixed to JAVA, a name, and an instance id. The payload classes embed it under
 * application_info.
 */
package com.calvodex.apminsight.agent.art;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.json.simple.JSONObject;
import com.calvodex.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class ApplicationInfo implements JSONStreamAware, ARTConstants {

    private Map<String, String> application_info = new HashMap<>();

    /**
     * Class-wide tally of the instances created, used only in the constructor's log line.
     */
    private static int count = 0;

    public ApplicationInfo(String appName, String instanceId) {

        application_info.put(APPLICATION_TYPE, "JAVA");
        // When StringUtils.isEmptyString judges appName empty, the agent's configured application
        // name is used instead. A non-empty name is stored as given.
        application_info.put(APPLICATION_NAME, StringUtils.isEmptyString(appName) ? JavaAgent.getInstance().agentConfig.getApplicationName() : appName);
        // instanceId is stored without any check, so a null id is kept as a null value.
        application_info.put(INSTANCE_ID, instanceId);
        JavaAgent.logger.info("AppInfo created. Count: {}", ++count);
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        JSONObject.writeJSONString(application_info, out);
    }
}
