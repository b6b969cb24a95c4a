/*
 * Each call builds a fresh parameter map and hands it to KTPluginExecutor under the plugin name
 * analytics with the matching action name. The map holds the app key, and for logEvent also the
 * event's id and parameters. The final argument is always null.
 */
package com.lanvotec.analytics;

import android.content.Context;

import com.lanvotec.plugin.KTPluginExecutor;

import java.util.HashMap;
import java.util.Map;

/**
 * Sessions and events of one app key, handed to the "analytics" plugin's actions.
 */
public class AnalyticsAgent {

    public static void startSession(Context context, String appKey) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appKey", appKey);
        KTPluginExecutor.execute(context, "analytics", "startSession", params, null);
    }

    public static void endSession(Context context, String appKey) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appKey", appKey);
        KTPluginExecutor.execute(context, "analytics", "endSession", params, null);
    }

    public static void logEvent(Context context, String appKey, String eventId, Map<String, String> eventParams) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appKey", appKey);
        params.put("eventId", eventId);
        // The event's own map is nested as one value under params, not merged into the top-level
        // keys.
        params.put("params", eventParams);
        KTPluginExecutor.execute(context, "analytics", "logEvent", params, null);
    }
}
