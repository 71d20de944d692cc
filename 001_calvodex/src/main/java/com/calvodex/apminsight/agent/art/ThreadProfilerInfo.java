/*
 * Packages a profiler run for sending: the constructor reads every dump file saved by the profiler
 * and keeps each as Base64 text. writeJSONString streams a nested map apm → thread_profiler_v2
 * holding the profiler data object itself, the encoded dumps and the default context's application
 * info. The map is rebuilt on each serialization.
 */
package com.calvodex.apminsight.agent.art;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.service.profiler.ProfilerDatav2;
import com.calvodex.apminsight.agent.util.FileUtil;
import com.calvodex.org.json.simple.JSONObject;
import com.calvodex.org.json.simple.JSONStreamAware;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreadProfilerInfo implements ARTConstants,JSONStreamAware {

    private ProfilerDatav2 profilerData;
    private List<String> threadDumpFiles=new ArrayList<>();

    public ThreadProfilerInfo(ProfilerDatav2 profilerData) {
        this.profilerData = profilerData;
        for(File dump:profilerData.getSavedDumps()){
            try{
                // A dump that can't be read is logged and left out, so the list may hold fewer
                // entries than getSavedDumps returned, and an empty list is still sent.
                String encodedDump=Base64.getEncoder().encodeToString(FileUtil.getInstance().readCharacterFile(dump).getBytes());
                threadDumpFiles.add(encodedDump);
            }catch(IOException e){
                JavaAgent.logger.warn("Error reading thread dump file. Exception: "+e.getMessage());
            }
        }
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        JSONObject.writeJSONString(getFinalFormat(), out);
    }

    private Map getFinalFormat(){

        Map<String,Object> c_profilerData=new HashMap<>();
        c_profilerData.put("data", true);
        c_profilerData.put("value", profilerData);
        c_profilerData.put("thread_dumps", threadDumpFiles);

        Map<String,Object> data=new HashMap<>();
        data.put("data", true);
        // Application info always comes from the default context and is read at serialization
        // time.
        data.put("application_info", ContextInfoManager.getInstance().getDefaultContextInfo().getAppInfo());
        data.put("thread_profiler_v2", c_profilerData);

        Map<String,Object> finalData=new HashMap<>();
        finalData.put("apm",data);
        return finalData;
    }
}
