/*
 * Part of the stand-in for the game's server (see StandInServer): one page of a list in the form
 * Paginator reads (total, time, the cursors, game_id and the list under its key).
 */
package com.elmetia.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Pages {

	/** Page pageindex (from 0) of pagesize items; a cursor is that page's index ("" where there is none). */
	public static JSONObject page(StandInState state, String key, List<JSONObject> all, int pageindex, int pagesize)
			throws JSONException {
		int from = Math.min(all.size(), Math.max(0, pageindex) * pagesize);
		int to = Math.min(all.size(), from + pagesize);
		JSONArray items = new JSONArray();
		for (JSONObject item : all.subList(from, to)) {
			items.put(item);
		}
		int next = to < all.size() ? pageindex + 1 : 0;
		int previous = Math.max(0, pageindex - 1);
		return new JSONObject().put("total", all.size()).put("time", System.currentTimeMillis())
				.put("previous_cursor", previous).put("next_cursor", next)
				.put("previous_cursor_str", pageindex > 0 ? String.valueOf(previous) : "")
				.put("next_cursor_str", next > 0 ? String.valueOf(next) : "")
				.put("game_id", String.valueOf(state.gameId)).put(key, items);
	}

	/** The whole list as one page. */
	public static JSONObject all(StandInState state, String key, List<JSONObject> all) throws JSONException {
		return page(state, key, all, 0, Math.max(1, all.size()));
	}
}
