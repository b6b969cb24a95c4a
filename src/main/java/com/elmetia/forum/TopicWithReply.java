/*
 * Pairs a topic with its latest reply, both parsed from one JSON object. getId always returns
 * null.
 */
package com.elmetia.forum;

import org.json.JSONObject;

import com.elmetia.core.ItemModel;

/**
 * 包含一个主题及其最后一条回复的数据结构
 */
public class TopicWithReply implements ItemModel, JSONModel {
	public Topic topic;
	public Reply lastReply;

	@Override
	public String getId() {
		return null;
	}

	@Override
	public void fromJSON(JSONObject json, String rawJson) {
		if (json != null) {
			topic = new Topic();
			// The topic fields are read from the same top-level object that holds last_reply.
			topic.fromJSON(json, null);
			JSONObject replyJson = json.optJSONObject("last_reply");
			// lastReply stays null when last_reply is absent.
			if (replyJson != null) {
				lastReply = new Reply();
				lastReply.fromJSON(replyJson, null);
			}
		}

	}

}
