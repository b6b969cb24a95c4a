/*
 * Nearby user that adds distance and friendship to the user fields it inherits.
 */
package com.elmetia.forum;

import com.elmetia.core.ItemModel;

import org.json.JSONObject;

public class NearbyUser extends User implements ItemModel, JSONModel {
	/**
	 * User's distance from current user(m)
	 **/
	public Long distance;
	/**
	 * Whether they are friends or not
	 **/
	public int isFriend;
	public User user = new User();
	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
		if (json != null) {
			distance = json.optLong("distance");
			isFriend = json.optInt("is_friend");			
			userId = json.optString("user_id");
			nickname = json.optString("nickname");
			username = json.optString("username");
			int sex = json.optInt("gender");
			if(sex >= 3){
				sex = 0;
			}
			gender = sex;
			headUrl = json.optString("head_url");
		}
	}
	
	@Override
	public String getId() {
		return userId;
	}
}
