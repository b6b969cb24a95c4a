/*
 * Holds a selection token and the list of games offered with it, built by parsing each array
 * element into a GameInfo.
 */
package com.elmetia.forum;

import java.util.ArrayList;

import com.elmetia.core.ItemModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameSelection implements ItemModel, JSONModel {

	private String selectToken;
	private ArrayList<GameInfo> games;

	@Override
	public String getId() {
		return null;
	}

	public String getSelectToken() {
		return selectToken;
	}

	public ArrayList<GameInfo> getGames() {
		return games;
	}

	@Override
	public void fromJSON(JSONObject jsonObj, String jsonStr) {
		selectToken = jsonObj.optString("select_token");
		JSONArray gameArray = jsonObj.optJSONArray("games");
		int len = gameArray == null ? 0 : gameArray.length();
		games = new ArrayList<GameInfo>();
		for (int i = 0; i < len; i++) {
			GameInfo model = new GameInfo();
			model.fromJSON(gameArray.optJSONObject(i), null);
			games.add(model);
		}
	}

}
