package com.elmetia.forum;

import com.lanvotec.util.JsonUtil;
import com.elmetia.core.ItemModel;

import org.json.JSONObject;

/**
 * The notification model
 * 
 */
public class Notification implements ItemModel, JSONModel {
	public boolean read = false;
	/**
	 * The notification id
	 **/
	public String msgId;
	/**
	 * The notification type
	 **/
	public String type;
	/**
	 * The notification create time
	 **/
	public long createTime;
	/**
	 * The notification title
	 **/
	public String title;
	/**
	 * The notification content
	 **/
	public String content;
	/**
	 * The notification download url,uri format string
	 **/
	public String downloadUrl;
	/**
	 * The notification icon url
	 **/
	public String iconUrl;
	/**
	 * The notification alert level
	 **/
	public int alertLevel;
	/**
	 * The notification status
	 **/
	public String status;
	/***The button title**/
	public String buttonTitle;
	/**
	 * clicked has no accessor, but toJSON writes it, so it survives a round trip.
	 */
	private int clicked;
	@Override
	public void fromJSON(JSONObject jsonObj, String jsonStr) {
		// Fields are read from whatever resolveJson returns. A null result leaves every field
		// unchanged.
		jsonObj = JsonUtil.toJsonObject(jsonStr, jsonObj);
		if (jsonObj != null) {
			msgId = jsonObj.optString("msg_id");
			type = jsonObj.optString("type");
			createTime = jsonObj.optLong("create_time");
			title = jsonObj.optString("title");
			content = jsonObj.optString("content");
			downloadUrl = jsonObj.optString("download_url");
			iconUrl = jsonObj.optString("icon_url");
			alertLevel = jsonObj.optInt("alert_level");
			status = jsonObj.optString("status");
			clicked = jsonObj.optInt("clicked");
			buttonTitle = jsonObj.optString("button_title");
		}
	}
	
	/**
	 * Writes the same keys fromJSON reads, so the result parses back. read is not written and
	 * comes back as false. In org.json a null value removes the key, so null strings are left out.
	 */
	public JSONObject toJSON(){
		JSONObject obj = new JSONObject();
		try {
			obj.put("msg_id", msgId);
			obj.put("type", type);
			obj.put("create_time", createTime);
			obj.put("title", title);
			obj.put("content", content);
			obj.put("download_url", downloadUrl);
			obj.put("icon_url", iconUrl);
			obj.put("alert_level", alertLevel);
			obj.put("status", status);
			obj.put("button_title", buttonTitle);
			obj.put("clicked", clicked);
		} catch (Exception e) {
		}
		return obj;
	}
	
	@Override
	public String getId() {
		// Uses msg_id as the identifier, which is empty if the key was missing.
		return msgId;
	}
}
