/*
 * Tracks one monitored application context: its name, instance ID, agent state, ApplicationConfig,
 * queued metrics and RUM app keys. A state change becomes a one-key config update that switches
 * web transaction tracking on only for MANAGED. Metrics gather through addContextMetric and are
 * drained by getDataToDispatch. RUM keys start as unpushed, getRumAppKeys returns only unpushed
 * ones, and markPushedRumAppKeys flags them, so each key is returned until it is marked as sent.
 */
package com.calvodex.apminsight.agent.context;

import com.calvodex.apminsight.agent.AgentState;
import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.art.ApplicationInfo;
import com.calvodex.apminsight.agent.config.ApplicationConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ContextInfo {
	
	private String name;
	private String instanceID;
    private AgentState instanceState;
    private ApplicationConfig config;
    private List<Object> contextMetrics;
    private ConcurrentMap<String,Boolean> rumAppKeys;
    private boolean isRegistered = false;
    /**
     * Public and written by other code.
     */
    public long agentMarkedForDeleteTime;
    private ApplicationInfo appInfo;

	private Map<String, Object> exporterStatusDataMap;

	private String pathAnalysisAppID;
     

    /**
     * A state string that fails to resolve falls back to MANAGED. appInfo is made here only when
     * an instance ID is known, and otherwise the one-argument setInstanceID makes it later.
     */
    protected ContextInfo(String contextName, String instanceID, String instanceState, @SuppressWarnings("rawtypes") Map instanceConfig) {
        this.name = contextName;
        this.instanceID = instanceID;
        try {
			this.instanceState = AgentState.getValueOf(instanceState);
		} catch (Exception e) {
			this.instanceState = AgentState.MANAGED;
		}
        this.config = new ApplicationConfig(instanceConfig);
		if(this.instanceID!=null){
			appInfo=new ApplicationInfo(this.name, this.instanceID);
		}
    }

    /**
     * Goes through reInitialize with just one key, so ApplicationConfig's own fields keep their
     * values, since init changes only the keys that are present.
     */
    public void setAgentState(AgentState state) {
        this.instanceState = state;
        Map config = new HashMap();
        config.put("webtransaction.tracking.enabled", state == AgentState.MANAGED);
        this.updateConfig(config);
    }

    public boolean isActive() {
        return (this.instanceState == AgentState.MANAGED);
    }

    public boolean isDeleted() {
        return (this.instanceState == AgentState.MARKED_FOR_DELETE || this.instanceState == AgentState.DELETED);
    }
    
    public AgentState getInstanceState() {
    	return this.instanceState;
    }

    public ApplicationConfig getConfig(){
    	return this.config;
    }
    
    public void updateConfig(Map config){
    	this.config.reInitialize(config);
    }
    
    /**
     * Sets the ID and registration flag but leaves appInfo as it is, unlike the one-argument form,
     * which marks the context registered and rebuilds appInfo from the new ID.
     */
    public void setInstanceID(String instanceID, boolean isregistered) {
        this.instanceID = instanceID;
        this.isRegistered = isregistered;
    }
	public void setInstanceID(String instanceID) {
		setInstanceID(instanceID,true);
		this.appInfo=new ApplicationInfo(this.name, this.instanceID);
	}
    
    public String getInstanceID() {
        return this.instanceID;
    }
    
    public boolean isRegistered() {
        return this.isRegistered;
    }
    
    public String getContextName() {
        return this.name;
    }
    
    public void addContextMetric(Object metric){
		if(contextMetrics==null){
			contextMetrics=new ArrayList();
		}
		contextMetrics.add(metric);
	}

	/**
	 * The map is created lazily under a double-checked lock. putIfAbsent keeps an existing key's
	 * pushed flag, so adding a key that was already sent does not queue it again.
	 */
	public void addRumAppKey(String key) {
	    if(rumAppKeys==null){
            synchronized (this) {
                if(rumAppKeys==null){
                    rumAppKeys = new ConcurrentHashMap<>();
                }
            }
        }
        rumAppKeys.putIfAbsent(key,false);
    }

    /**
     * Returns a new list of the keys still flagged false, and an empty list while no key has been
     * added.
     */
    public List<String> getRumAppKeys() {
	    List<String> keys = new ArrayList<>();
	    if(rumAppKeys!=null){
	        Iterator<Map.Entry<String, Boolean>> iterator = rumAppKeys.entrySet().iterator();
            Map.Entry<String, Boolean> e;
            while (iterator.hasNext()){
                if(!(e=iterator.next()).getValue()){
                    keys.add(e.getKey());
                }
            }
        }
	    return keys;
    }

    public ApplicationInfo getAppInfo() {
        return this.appInfo;
    }

    /**
     * Expects keys returned by getRumAppKeys, which are only non-empty once the map exists.
     */
    public void markPushedRumAppKeys(List<String> pushedKeys) {
        for(String key : pushedKeys){
            rumAppKeys.put(key,true);
        }
    }

	/**
	 * Copies and then clears the queued metrics, so each metric is handed out once. A later call
	 * returns an empty list until new metrics arrive.
	 */
	public List<Object> getDataToDispatch() {
		List<Object> dataToDispatch=new ArrayList();
		if(contextMetrics!=null){
			dataToDispatch.addAll(contextMetrics);
			contextMetrics.clear();
		}
		return dataToDispatch;
	}
	
	@Override
    public String toString(){
		StringBuilder str=new StringBuilder();
		str.append("Name: ");
		str.append(name);
		str.append("\tState: ");
		str.append(instanceState.toString());
		str.append("\tID: ");
		str.append(instanceID);
		return str.toString();
	}

	/**
	 * For a non-empty name the first character is dropped, for example the name "/shop" gives the
	 * install dir plus apminsight_monitors and then shop. An empty name gives the install dir
	 * itself.
	 */
	public String getContextLocation() {
		String contextLocation=JavaAgent.getInstance().getAgentConfig().getAgentInstallDir().getAbsolutePath();
		if(!name.isEmpty()) {
			contextLocation+= File.separator+"apminsight_monitors"+File.separator+name.substring(1);
		}
		return contextLocation;
	}

	public Map<String, Object> getExporterStatusDataMap() {
		return exporterStatusDataMap;
	}

	public void setExporterStatusDataMap(Map<String, Object> exporterStatusDataMap) {
		this.exporterStatusDataMap = exporterStatusDataMap;
	}


	public String getPathAnalysisAppID() {
		return pathAnalysisAppID;
	}

	public void setPathAnalysisAppID(String pathAnalysisAppID) {
		this.pathAnalysisAppID = pathAnalysisAppID;
	}
}
