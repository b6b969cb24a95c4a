/*
 * Reads whether the other user has private chat active, plus the target user id and request id,
 * from a status response.
 */
package com.elmetia.forum;

import org.json.JSONObject;

/**
 * 查询对方是否开起私聊 返回的状态
 */
public class ChatRequestStatus implements JSONModel {
	public boolean targetChatActive;
	public String targetUserId;
	public String requestId;
	public String requestStatus;

	@Override
	public void fromJSON(JSONObject jsonObj, String jsonStr) {
		if (jsonObj != null) {
			int chatActive = jsonObj.optInt("target_chat_active");
			// Any positive target_chat_active counts as active; zero or a missing key gives false.
			targetChatActive = chatActive > 0 ? true : false;
			targetUserId = jsonObj.optString("target_user_id");
			requestId = jsonObj.optString("request_id");
		}
	}

}
