/*
 * Reads a message id and link value from a nested "contents" object.
 */
package com.elmetia.forum;

import com.elmetia.core.ItemModel;

import org.json.JSONObject;

public class LinkContent implements ItemModel, JSONModel {

	public int msgId;
	public String linkSchema;
	@Override
	public void fromJSON(JSONObject jsonObj, String jsonStr) {
		JSONObject content = jsonObj.optJSONObject("contents");
		msgId = content.optInt("msg_id");
		linkSchema = content.optString("link_schems");
	}

	@Override
	public String getId() {
		return null;
	}

}
