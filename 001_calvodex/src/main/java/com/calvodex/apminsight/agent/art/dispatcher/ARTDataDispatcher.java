/*
 * Pushes collected ART span data out of the agent: each run checks the store once for pending
 * data, then takes each context's batch. It optionally writes a test copy and sends the batch
 * through the data exporter or the agent service, depending on configuration. emergencyDispatch
 * runs the same work on a fresh worker thread.
 */
package com.calvodex.apminsight.agent.art.dispatcher;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.art.ARTConstants;
import com.calvodex.apminsight.agent.art.ARTData;
import com.calvodex.apminsight.agent.art.store.ARTStore;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.dataexporter.DataExporterService;
import com.calvodex.apminsight.agent.service.AgentServiceConstants;
import com.calvodex.apminsight.agent.thread.WorkerThreadFactory;
import com.calvodex.apminsight.agent.util.FileUtil;

import java.util.List;

public class ARTDataDispatcher implements Runnable,ARTConstants,AgentServiceConstants {

	@Override
	public void run() {
		try{
			if(ARTStore.getInstance().isAnyDataToSend()){
				JavaAgent.logger.debug("ART data dispatcher started for all contexts.");
				for(ContextInfo contextInfo:ContextInfoManager.getInstance().getAllContexts()){
					// Contexts with an empty batch are skipped without logging or sending.
					List<ARTData> data=ARTStore.getInstance().getDataToDispatch(contextInfo);
					if(!data.isEmpty()){
						if(JavaAgent.getInstance().agentConfig.isTestByWritingDataEnabled()){
							// A failure writing the test copy is logged and does not stop the real
							// send.
							try{
								FileUtil.writeTestData(data, "span_data");
							}catch(Exception e){
								JavaAgent.logger.warn("Failed to write ART data to file for testing. Exception: ", e);
							}
						}
						if(JavaAgent.getInstance().agentConfig.isDataExporterEnabled()){
							sendDataViaExporter(contextInfo, data);
						}else{
							JavaAgent.getInstance().getAgentService().sendDataToServer(contextInfo, "span_data", data);
						}
						JavaAgent.logger.info("{} ART data is dispatched for context {}.",data.size(),contextInfo.getContextName());
					}
				}
				JavaAgent.logger.info("ART data dispatched for all contexts.");
			}
		}catch(Throwable th){
			JavaAgent.logger.warn("Unable to dispatch ART data. Exception: ", th);
		}
	}
	
	private void sendDataViaExporter(ContextInfo contextInfo , Object data){
		DataExporterService.getInstance().sendData(contextInfo, "span_data", data);
	}

	public static void emergencyDispatch(ContextInfo contextInfo) {
		JavaAgent.logger.info("Initiating emergency dispatch of ART data");
		// start returns at once, so the caller does not wait for the dispatch to finish.
		Thread thread = WorkerThreadFactory.getInstance().newThread(new ARTDataDispatcher());
		thread.start();
	}
}
