package com.elmetia.forum;

import java.util.ArrayList;

import com.elmetia.core.ItemModel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The model representing the topic
 */
public class Topic implements ItemModel, JSONModel {

	/**
	 * The platform
	 **/
	public String platform;
	/**
	 * The topic id
	 **/
	public long topicId;
	/**
	 * The topic's creator
	 **/
	public User creator;
	/**
	 * The topic content
	 **/
	public String content;
	/**
	 * The like number of this topic
	 **/
	public int likeCount;
	/**
	 * The topic create timestamp,one second precision
	 **/
	public long createTime;
	/**
	 * The topic create timestamp(ms)
	 **/
	public long createTimeMillis;
	/**
	 * The topic last modify timestamp
	 **/
	public long modifyTime;
	/**The timestamp of modify operation(ms)**/
	public long modifyTimeMillis;

	/**
	 * Whether the topic is locked
	 **/
	public boolean locked;

	/**
	 * Whether the topic is topped
	 **/
	public boolean topped;
	/**
	 * The image path of this topic.
	 **/
	public ArrayList<String> images;
	/**
	 * The topic url
	 **/
	public String url;
	/**
	 * The reply number of this topic
	 **/
	public int replyCount;

	/**
	 * Always returns a new Topic. Passes null as jsonStr because fromJSON never reads it.
	 */
	public static Topic parse(JSONObject obj) {
		Topic model = new Topic();
		model.fromJSON(obj, null);
		return model;
	}

	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
		if (json != null) {
			platform = json.optString("platform");
			topicId = json.optLong("topic_id");
			JSONObject jsonUser = json.optJSONObject("creator");
			if (jsonUser != null) {
				creator = User.parse(jsonUser);
			}
			content = json.optString("content");
			likeCount = json.optInt("like_count");
			createTime = json.optLong("create_time");//The create time(s)
			// Server times are in seconds. For example, 1,500,000,000 s becomes 1,500,000,000,000
			// ms. The long operand keeps the product from overflowing int.
			createTimeMillis = createTime * 1000;
			modifyTime = json.optLong("modify_time");//The modify time(s)
			modifyTimeMillis = modifyTime * 1000;
			// Any positive topped or locked value counts as true.
			topped = json.optInt("topped") > 0 ? true : false;
			locked = json.optInt("locked") > 0 ? true : false;
			url = json.optString("url");
			JSONArray imageArray = json.optJSONArray("images");
			if (imageArray != null) {
				images = new ArrayList<String>();
				for (int i = 0; i < imageArray.length(); i++) {
					String url = imageArray.optJSONObject(i).optString("url");
					images.add(url);
				}
			}else if(this.url != null){
				images = new ArrayList<String>();
				if(this.url.length() > 0){
					images.add(this.url);
				}
			}
			replyCount = json.optInt("reply_count");//The reply number of this topic 
		}

	}

	@Override
	public String getId() {
		// A missing topic_id gives the id "0".
		return String.valueOf(topicId);
	}
}
