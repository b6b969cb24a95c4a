/*
 * Phone contact entry that fills a number, region code, friendship flag and an embedded user's id
 * and nickname.
 */
package com.elmetia.forum;

import com.elmetia.core.ItemModel;

import org.json.JSONObject;

public class PhoneContact implements ItemModel, JSONModel {
	public String phoneNumber;
	public String phoneRegionCode;
	public String label;
	public int isFriend;
	public int level;
	public boolean selected = false;

	/**
	 * Created with the object, so fromJSON can write into it and it is never null.
	 */
	public User user = new User();

	public String getId() {
		return null;
	}

	public void fromJSON(JSONObject json, String jsonStr) {
		if (json != null) {
			phoneNumber = json.optString("phone_number");
			phoneRegionCode = json.optString("phone_regioncode");
			user.userId = json.optString("user_id");
			user.nickname = json.optString("nickname");
			isFriend = json.optInt("is_friend");
		}
	}
}
