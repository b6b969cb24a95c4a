/*
 * Reads a friend request's id, creation text, request count, time and the requesting user from
 * JSON.
 */
package com.elmetia.forum;

import com.elmetia.core.ItemModel;

import org.json.JSONObject;

public class FriendRequest implements ItemModel, JSONModel {

	public String requestId;
	public String createAt;
	public User user;
	public int requestCount;
	public long time;
	public String getId() {
		return requestId;
	}
	
	/**
	 * obj must not be null, because its fields are read without a check; user stays null when the
	 * "user" object is missing.
	 */
	public void fromJSON(JSONObject obj, String jsonStr) {
		requestId = obj.optString("request_id");
		createAt = obj.optString("create_at");
		requestCount = obj.optInt("request_count");
		time = obj.optLong("time");
		JSONObject userObj = obj.optJSONObject("user");
		if (userObj != null) {
			user = User.parse(userObj);
		}
	}
	
}
