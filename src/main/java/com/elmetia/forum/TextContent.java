/*
 * Holds the text read from a JSON "content" key; a null object leaves it unchanged.
 */
package com.elmetia.forum;

import com.elmetia.core.ItemModel;

import org.json.JSONObject;

public class TextContent implements ItemModel, JSONModel {
	public String getId() {
		return null;
	}
	public String getContent() {
		return content;
	}
	private String content;

	public void fromJSON(JSONObject json, String jsonStr) {
		if (json != null) {
			content = json.optString("content");
		}
	}
}
