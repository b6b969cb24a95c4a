/*
 * Parses one forum reply from JSON, including its creator, image URLs and an optional embedded
 * topic. The static parse helper builds the reply and calls fromJSON with no raw text.
 */
package com.elmetia.forum;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.elmetia.core.ItemModel;

/**
 * 论坛回复模型
 */
public class Reply implements ItemModel, JSONModel {
	public long replyId;

	public String content;

	public User creator;

	public long createTime;

	public int likeCount;

	public int dislikeCount;

	public long topicId;

	public Topic topic;

	public ArrayList<String> images;

	
	public static final Reply parse(JSONObject json) {
		Reply m = new Reply();
		m.fromJSON(json, null);
		return m;
	}
	@Override
	public void fromJSON(JSONObject json, String rawJson) {
		if (json == null)
			return;
		replyId = json.optLong("reply_id");
		topicId = json.optLong("topic_id");
		content = json.optString("content");
		JSONObject creatorJson = json.optJSONObject("creator");
		// creator and topic stay null when their objects are absent.
		if (creatorJson != null)
			creator = User.parse(creatorJson);
		// The server gives seconds, and this stores milliseconds: 1500 becomes 1500000.
		createTime = json.optLong("create_time") * 1000;
		likeCount = json.optInt("like_count");
		dislikeCount = json.optInt("dislike_count");
		JSONArray imagesJson = json.optJSONArray("images");
		// A missing images array yields an empty list, never null. Each entry contributes its
		// "url" string, "" if absent.
		int len = imagesJson == null ? 0 : imagesJson.length();
		images = new ArrayList<String>();
		String url;
		for (int i = 0; i < len; i++) {
			url = imagesJson.optJSONObject(i).optString("url");
			images.add(url);
		}
		JSONObject topicJson = json.optJSONObject("topic");
		if (topicJson != null)
			topic = Topic.parse(topicJson);
	}
	@Override
	public String getId() {
		// With no reply_id in the JSON, the id is "0".
		return String.valueOf(replyId);
	}
}
