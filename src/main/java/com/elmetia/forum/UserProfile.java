/*
 * User profile that holds an id, nickname, avatar URL and username, with the games this user has
 * authorized.
 */
package com.elmetia.forum;

import java.util.ArrayList;

import com.elmetia.core.ItemModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserProfile implements ItemModel, JSONModel {

	public String getId(){
		return null;
	}
	private String userId;
	private String nickname;
	private String headUrl;
	private String username;
	public String getUserId() {
		return userId;
	}
	public String getHeadUrl() {
		return headUrl;
	}
	public ArrayList<AuthorizedGame> getAuthorizedGames() {
		return authorizedGames;
	}
	private ArrayList<AuthorizedGame> authorizedGames;

	@Override
	public void fromJSON(JSONObject obj, String jsonStr) {
		userId = obj.optString("user_id");
		nickname = obj.optString("nickname");
		headUrl = obj.optString("head_url");
		username = obj.optString("username");
		JSONArray gameArray = obj.optJSONArray("authorized_games");
		int len = gameArray == null ? 0 : gameArray.length();
		authorizedGames = new ArrayList<AuthorizedGame>();
		for (int i = 0; i < len; i++) {
			AuthorizedGame model = new AuthorizedGame();
			model.fromJSON(gameArray.optJSONObject(i), null);
			authorizedGames.add(model);
		}
	}
}
