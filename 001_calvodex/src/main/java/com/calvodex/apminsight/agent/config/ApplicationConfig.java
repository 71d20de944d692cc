/*
 * Holds one application's agent settings, read from a key/value config map: SQL capture,
 * parametrizing and stack trace threshold, an ignore pattern for exceptions, distributed tracing,
 * web and background sequence configs, the RUM snippet, business transaction rules and the maximum
 * DB query length. The constructor creates the RUM API and then runs init, and reInitialize runs
 * init again on a newer map. Each key is applied only when it is present, so a missing key keeps
 * the current value. Numbers that fail to parse are logged and the previous value stays.
 */
package com.calvodex.apminsight.agent.config;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.JavaAgentConstants;
import com.calvodex.apminsight.agent.business.txn.BusinessTransactionRuleEvaluator;
import com.calvodex.apminsight.agent.logging.AgentLogger;
import com.calvodex.apminsight.agent.logging.LoggingConstants;
import com.calvodex.apminsight.agent.rum.RumApi;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.apache.logging.log4j.Level;

import java.util.Map;
import java.util.regex.Pattern;

public class ApplicationConfig implements JavaAgentConstants, LoggingConstants {

	private AgentLogger logger;

	public boolean captureSql = SQL_CAPTURE_ENABLED_DV;
	private boolean removeQueryLiterals = SQL_CAPTURED_PARAMETRIZE_DV;
	private float sqlTraceT = SQL_STACKTRACE_THRESHOLD_DV;
	private boolean isDTTrackingEnabled = true;
	private WebSequenceConfig webSeqConfig;
	private BackgroundSequenceConfig backgroundSeqConfig;

	public Pattern excludeExceptionsPattern = Pattern.compile("");

	public boolean isShowMethodDesc = SHOW_METHOD_DESC_DV;

	private boolean keyTxnCaptureAllTraces = false;

	private int maxDbQueryLength=4096;

	private RumApi rumApi;

	private BusinessTransactionRuleEvaluator businessTransactionRuleEvaluator =new BusinessTransactionRuleEvaluator();
	
	/**
	 * The RUM API is built before init because init may pass the snippet to it.
	 */
	public ApplicationConfig(Map<String, Object> agentConfig) {
		logger = JavaAgent.logger;
		// init may set the RUM snippet, so the RUM API has to exist first
		rumApi=new RumApi();
		init(agentConfig);
	}

	/**
	 * Reads the known keys one at a time; any other keys in the map are ignored.
	 */
	protected void init(Map<String, Object> agentConfig) throws RuntimeException {

		logger.info("Application config initializing..");
		Object tempVar = null;

		if ((tempVar = agentConfig.get("sql.capture.enabled")) != null) {
			captureSql = Boolean.parseBoolean(tempVar.toString());
		}

		if ((tempVar = agentConfig.get("transaction.trace.sql.parametrize")) != null) {
			removeQueryLiterals = Boolean.parseBoolean(tempVar.toString());
		}

		if ((tempVar = agentConfig.get("transaction.trace.sql.stacktrace.threshold")) != null) {
			try {
				// If the value fails to parse, the warning reports the value already held, which
				// is either the default or the last good setting.
				sqlTraceT = Float.parseFloat(tempVar.toString());
			} catch (Exception e) {
				logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous "
						+ "value \"{}\".", "transaction.trace.sql.stacktrace.threshold", sqlTraceT);
			}
		}

		if (!StringUtils.isEmptyString((String) (tempVar = agentConfig.get("exceptions.ignore")))) {
			// Turns a comma list into alternatives that match by prefix, for example " Foo, Bar"
			// becomes "Foo,Bar" and then "Foo.*|Bar.*".
			String excludeExceptionsRegex = tempVar.toString().trim().replaceAll("\\s", "").replaceAll(",", ".*|")
					+ ".*";
			try {
				this.excludeExceptionsPattern = Pattern.compile(excludeExceptionsRegex);
				logger.info("Exceptions listed to ignore: " + excludeExceptionsRegex);
			} catch (Exception e) {
				logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous "
						+ "value \"{}\".", "exceptions.ignore", tempVar);
			}

		}

		if ((tempVar = agentConfig.get("distributed.tracing.enabled")) != null) {
			isDTTrackingEnabled = Boolean.parseBoolean(tempVar.toString());
		}

		// The sequence configs are built once and then updated in place, so callers holding the
		// objects from the getters see later changes.
		if(webSeqConfig==null) {
			webSeqConfig=new WebSequenceConfig(agentConfig);
		}else {
			webSeqConfig.reInitialize(agentConfig);
		}

		if(backgroundSeqConfig==null){
			backgroundSeqConfig=new BackgroundSequenceConfig(agentConfig);
		}else{
			backgroundSeqConfig.reInitialize(agentConfig);
		}

		if ((tempVar = agentConfig.get("capture.all.traces")) != null) {
			keyTxnCaptureAllTraces = Boolean.parseBoolean(tempVar.toString());
		}

		if((tempVar = agentConfig.get("show.method.description")) != null){
			isShowMethodDesc = Boolean.parseBoolean(tempVar.toString());
		}
		if ((tempVar = agentConfig.get("webtransaction.rum.snippet")) != null) {
			rumApi.setRUMSnippet(tempVar.toString());
		}
		// The value is cast to a map of rules, and any error is logged and not rethrown, so the
		// keys read after it still load.
		if ((tempVar = agentConfig.get("transaction.business.rules")) != null) {
			try {
				businessTransactionRuleEvaluator.init((Map<String,Object>) tempVar);
			}catch(Throwable th){
				JavaAgent.logger.error("Error while initializing Business Transaction Rules : "+th.getMessage());
			}

		}

		// A value that is not an integer keeps the last length, which starts at 4096.
		if ((tempVar = agentConfig.get("apm.maxlen.dbquery")) != null) {

			try{
				maxDbQueryLength=Integer.parseInt(tempVar.toString());
			}catch (Exception e) {
				logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous "
						+ "value \"{}\".", "apm.maxlen.dbquery",maxDbQueryLength);
			}
		}

	}

	public void reInitialize(Map<String, Object> base) {
		init(base);
	}

	/**
	 * Returns the stored threshold scaled by 1000, so a configured 0.5 is returned as 500.
	 */
	public float getSqlTraceThreshold() {
		return (sqlTraceT * 1000f);
	}

	public boolean shouldRemoveQueryLiterals() {
		return removeQueryLiterals;
	}

	public boolean isDistributedTracingEnabled() {
		return isDTTrackingEnabled;
	}

	public boolean isKeyTxnCaptureAllTraces() {
		return keyTxnCaptureAllTraces;
	}

	public WebSequenceConfig getWebSeqConfig() {
		return webSeqConfig;
	}

	public BackgroundSequenceConfig getBackgroundSeqConfig() {
		return backgroundSeqConfig;
	}

	public RumApi getRumApi() {
		return rumApi;
	}

	public BusinessTransactionRuleEvaluator getBusinessTransactionRuleEvaluator() {
		return businessTransactionRuleEvaluator;
	}

	public int getMaxDbQueryLength() {
		return maxDbQueryLength;
	}
}
