/*
 * Part of the stand-in for the game's server (see StandInServer): the base info, the start-up upload
 * and the user-status poll.
 */
package com.elmetia.stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

public class BaseRoutes {

	public static void install(StandInServer server, final StandInState state) {
		// BaseInfo.parse reads the top level of data.
		server.on("game/general/baseinfo", request -> {
			JSONObject json = new JSONObject().put("enabled", state.enabled ? "on" : "off")
					.put("s_s", state.sessionServer)
					.put("app_info", new JSONObject().put("game_id", state.gameId).put("app_name", state.gameName));
			if (state.chatAppKey != null) {
				json.put("chat_app_key", state.chatAppKey);
			}
			if (state.analyticsElmetiaKey != null || state.analyticsGameKey != null) {
				json.put("thirdparty_keys", new JSONObject().put("analytics_elmetia", state.analyticsElmetiaKey)
						.put("analytics_game", state.analyticsGameKey));
			}
			JSONArray categories = new JSONArray();
			for (Map.Entry<Integer, String> category : state.topicCategories.entrySet()) {
				categories.put(new JSONObject().put("id", category.getKey()).put("name", category.getValue()));
			}
			json.put("topic_config", new JSONObject().put("category_list", categories));
			json.put("store_config", new JSONObject().put("display_storetrigger_in", new JSONObject(state.storeTriggers)));
			JSONArray reportTypes = new JSONArray();
			for (Map.Entry<String, String> type : state.reportTypes.entrySet()) {
				reportTypes.put(new JSONObject().put("rtype", type.getKey()).put("name", type.getValue()));
			}
			return json.put("report_types", reportTypes);
		});

		// Nothing to answer: the upload is kept in server.received.
		server.on("game/startup/upload", request -> new JSONObject());

		// What happened to the caller's writing since time (the last reply's time, in ms).
		server.on("query/state/messages", request -> {
			StandInState.Account user = state.requireUser(request);
			long since = Long.parseLong(request.params.getOrDefault("time", "0"));
			long now = System.currentTimeMillis();
			int replies = 0;
			int topicLikes = 0;
			int replyLikes = 0;
			synchronized (state.activities) {
				for (StandInState.Activity a : state.activities) {
					if (a.ownerId != user.id || a.actorId == user.id || a.time <= since || a.time > now) {
						continue;
					}
					if (a.type.equals("reply")) {
						replies++;
					} else if (a.type.equals("like_topic")) {
						topicLikes++;
					} else if (a.type.equals("like_reply")) {
						replyLikes++;
					}
				}
			}
			return new JSONObject().put("topic_reply_count", replies).put("topic_like_count", topicLikes)
					.put("reply_like_count", replyLikes).put("image_reply_count", 0).put("image_like_count", 0)
					.put("time", now);
		});
	}
}
