/*
 * Stand-in for the analytics log server (an outside service, not the game's server): takes the posts
 * of the analytics plugin (KTPluginUMAnalytics: form field "content" holding
 * {"header":{"appkey",...},"body":{"ekv":[{session:[{"id","ts",params...}]}]}}) and answers
 * {"success":"ok"}, the reply the plugin checks. The plugin posts to the meta-data
 * ELMETIA_ANALYTICS_URL, set to getBaseUrl() + PATH; the posts stay in server.requests(PATH).
 */
package com.elmetia.stubs.server;

import org.json.JSONObject;

public class AnalyticsRoutes {

	public static final String PATH = "app_logs";

	public static void install(StandInServer server, final StandInState state) {
		server.on(PATH, (StandInServer.RawRoute) request -> {
			JSONObject payload = new JSONObject(request.require("content"));
			payload.getJSONObject("header").getString("appkey");
			payload.getJSONObject("body").getJSONArray("ekv");
			return new JSONObject().put("success", "ok");
		});
	}
}
