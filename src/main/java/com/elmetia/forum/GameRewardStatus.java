/*
 * Reads a game id and a has_reward flag, after passing both the raw string and the object to
 * JsonUtil.toJsonObject.
 */
package com.elmetia.forum;

import com.lanvotec.util.JsonUtil;
import com.elmetia.core.ItemModel;

import org.json.JSONObject;

public class GameRewardStatus implements ItemModel, JSONModel {
	public int gameId;
	public boolean hasReward;
	@Override
	public String getId() {
		return null;
	}
	@Override
	public void fromJSON(JSONObject jsonObj, String jsonStr) {
		jsonObj = JsonUtil.toJsonObject(jsonStr, jsonObj);
		if (jsonObj != null) {
			gameId = jsonObj.optInt("game_id");
			int i = jsonObj.optInt("has_reward");
			// Any positive has_reward means true; zero or a missing key gives false.
			hasReward = i > 0 ? true : false;
		}
	}
}
