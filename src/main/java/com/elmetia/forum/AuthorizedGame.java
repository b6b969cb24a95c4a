package com.elmetia.forum;

import com.lanvotec.util.JsonUtil;
import com.elmetia.core.ItemModel;

import org.json.JSONObject;

/**
 * The game in the authorized list
 * 
 */
public class AuthorizedGame implements ItemModel, JSONModel {
	/**
	 * The game id
	 **/
	public String gameId;

	/**
	 * The game icon url
	 **/
	public String icon;

	/**
	 * The game download path
	 **/
	public String url;

	@Override
	public String getId() {
		// The id is the game_id string, or empty if the key was missing.
		return gameId;
	}

	@Override
	public void fromJSON(JSONObject jsonObj, String jsonStr) {
		// Fields are read from whatever resolveJson returns. A null result leaves them all
		// unchanged.
		jsonObj = JsonUtil.toJsonObject(jsonStr, jsonObj);
		if (jsonObj != null) {
			gameId = jsonObj.optString("game_id");
			icon = jsonObj.optString("icon");
			url = jsonObj.optString("url");
		}
	}
}
