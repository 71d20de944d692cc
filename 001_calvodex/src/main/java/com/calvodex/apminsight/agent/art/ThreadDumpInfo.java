/*
 * Captures one thread dump for a given context and action: the constructor reads the dump file
 * once and keeps only its Base64 text. writeJSONString then rebuilds a nested map on every call
 * and streams it as JSON, wrapped as apm → thread_dump alongside the context's application info.
 */
package com.calvodex.apminsight.agent.art;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.service.AgentServiceConstants;
import com.calvodex.apminsight.agent.util.FileUtil;
import com.calvodex.org.json.simple.JSONObject;
import com.calvodex.org.json.simple.JSONStreamAware;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class ThreadDumpInfo implements AgentServiceConstants, ARTConstants, JSONStreamAware {

    private String encodedThreadDumpString;
    private String actionId;
    private ContextInfo contextInfo;

    public ThreadDumpInfo(ContextInfo contextInfo,String actionId,File threadDumpFile){
        this.contextInfo=contextInfo;
        this.actionId=actionId;
        try{
            // The file's text is turned into bytes with the platform default charset before
            // encoding; if reading fails, the warning is logged and the encoded string stays null,
            // so the emitted "value" is null.
            encodedThreadDumpString= Base64.getEncoder().encodeToString(FileUtil.getInstance().readCharacterFile(threadDumpFile).getBytes());
        }catch(IOException e){
            JavaAgent.logger.warn("Error reading thread dump file. Exception: "+e.getMessage());
        }
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        JSONObject.writeJSONString(getFinalFormat(), out);
    }

    private Map getFinalFormat(){
        Map<String,Object> c_threadDumpData=new HashMap<>();
        c_threadDumpData.put("data", true);
        c_threadDumpData.put("action_id", actionId);
        c_threadDumpData.put("value", encodedThreadDumpString);

        Map<String,Object> data=new HashMap<>();
        data.put("data", true);
        // Application info is read from the context when the JSON is written, not when the object
        // is built.
        data.put("application_info", contextInfo.getAppInfo());
        data.put("thread_dump", c_threadDumpData);

        Map<String,Object> finalData=new HashMap<>();
        finalData.put("apm",data);
        return finalData;
    }
}
