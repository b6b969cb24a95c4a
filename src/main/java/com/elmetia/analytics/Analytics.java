package com.elmetia.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.lanvotec.analytics.AnalyticsAgent;
import com.elmetia.forum.BaseInfo;

import java.util.Map;

/**
 * Calls do nothing while the matching key is empty. The elmetia key and the game key are checked
 * separately.
 */
public class Analytics {

	/*
	 * Sessions
	 */

	public static void start(Context context) {
		if(!TextUtils.isEmpty(BaseInfo.analyticsElmetiaKey)) {
			AnalyticsAgent.startSession(context, BaseInfo.analyticsElmetiaKey);
		}
	}

	/*
	 * Events
	 */

	/**
	 * Logs an event.
	 * 
	 * @param eventId
	 *            event identifier
	 * @param eventParams
	 *            map of params, may be null
	 */
	public static void logEvent(Context context, String eventId, Map<String, String> eventParams) {
		if(!TextUtils.isEmpty(BaseInfo.analyticsElmetiaKey)) {
			// after an explicit event the usage event is no longer sent
			logEnabled = false;
			AnalyticsAgent.logEvent(context, BaseInfo.analyticsElmetiaKey, eventId, eventParams);
		}
	}
	
	
	/**
	 * Same as logEvent, but leaves the usage event enabled.
	 */
	public static void recordEvent(Context context, String eventId, Map<String, String> eventParams) {
		if(!TextUtils.isEmpty(BaseInfo.analyticsElmetiaKey)) {
			AnalyticsAgent.logEvent(context, BaseInfo.analyticsElmetiaKey, eventId, eventParams);
		}
	}
	
	/**
	 * Does nothing. Events passed here are not sent.
	 */
	public static void trackEvent(Context context, String eventId) {
	}

	

	public static void startGame(Context context) {
		if(!TextUtils.isEmpty(BaseInfo.analyticsGameKey)) {
			AnalyticsAgent.startSession(context, BaseInfo.analyticsGameKey);
		}
	}
	
	public static void endGame(Context context) {
		if(!TextUtils.isEmpty(BaseInfo.analyticsGameKey)) {
			AnalyticsAgent.endSession(context, BaseInfo.analyticsGameKey);
		}
	}
	

	public static void logGameEvent(Context context, String eventId, Map<String, String> eventParams) {
		if(!TextUtils.isEmpty(BaseInfo.analyticsGameKey)) {
			AnalyticsAgent.logEvent(context, BaseInfo.analyticsGameKey, eventId, eventParams);
		}
	}
	
	private static boolean logEnabled = true;
	
	/**
	 * Sends "elmetia_used" only until an explicit logEvent or setLogEnabled(false) turns it off.
	 */
	public static void logUsage(Context context) {
		if(logEnabled) {
			recordEvent(context, "elmetia_used", null);
		}
	}
	
	public static void setLogEnabled(boolean enable) {
		logEnabled = enable;
	}
}
