package com.calvodex.apminsight.agent.api;

import com.calvodex.apminsight.agent.JavaAgentAPIHandler;
import com.calvodex.apminsight.agent.trackers.Tracker;

/**
 * Class which can be used to add any customized tracker's in existing Application Server's, Frameworks and also to trace any custom methods.
*/
public final class CustomTracker {

	private Tracker tracker;

	/**
	 * User can call this constructor, once he wishes to trace his own custom methods.
	 * 
	 * @param name - Tracker name (Custom Tracker)
	 */
	public CustomTracker(String name) {
	    this(name,null);
	}
	
	/**
	 * Starts a tracker with the given name under the given component.
	 * 
	 * @param name - Tracker name (Custom Tracker)
	 * @param componentName - Component name, may be null
	 */
	public CustomTracker(String name,String componentName){
	    try {
            tracker = JavaAgentAPIHandler.startTracker(name, componentName);
        }
        catch (Throwable th) {
        }
	}

	/**
	 * User can call this api to stop tracking of his tracker.
	 */
	public void stop() {
	  stop(null);
	}
	
	/**
	 * User can call this api to stop the tracking of his tracker and also can associate any
	 * exception, if the tracker throws any exception.
	 * 
	 * @param throwable throwable which is caught
	 */
	public void stop(Throwable throwable){
	        try {
               JavaAgentAPIHandler.stopTracker(tracker,throwable);
               tracker=null;
            }
            catch (Throwable th) {
            }

	}

	/**
	 * User can use this method to associate exceptions from anywhere and this exception will be shown when error happens in that tracker (same thread)
	 * 
	 * @param exceptionMessage - Exception's Message
	 * @param throwable - Throwable which needs to be displayed
	 */
	public static void trackException(String exceptionMessage, Throwable throwable) {
	        try {
                JavaAgentAPIHandler.handleException(System.currentTimeMillis(), exceptionMessage, throwable);
            }
            catch (Throwable th) {
            }
		
	}

	/**
	 * User can use this method to associate exceptions from anywhere and this exception will be shown when error happens in that tracker (same thread)
	 * 
	 * @param throwable - Throwable which needs to be displayed; its message is used
	 */
	public static void trackException(Throwable throwable) {
		if (throwable != null) {
			trackException(throwable.getMessage(), throwable);
		}
	}
	
	private static void addParameter(String key, Object value) {
		try {
            JavaAgentAPIHandler.addParameter(key, value);
        }
        catch (Throwable th) {
        }
	}

}
