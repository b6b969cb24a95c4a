/*
 * Holds a time and counts of topic replies and likes, image replies and likes, and reply likes
 * from a statistics response.
 */
package com.elmetia.forum;

import com.elmetia.core.ItemModel;

import org.json.JSONObject;

public class TopicStatistics implements ItemModel,JSONModel {

	private long time;
	private int topicReplyCount;
	private int topicLikeCount;
	private int imageReplyCount;
	private int imageLikeCount;
	private int replyLikeCount;
	public String getId()
	{
		return null;
	}
	/**
	 * @return the time
	 */
	public long getTime() {
		return time;
	}
	/**
	 * @return the topicReplyCount
	 */
	public int getTopicReplyCount() {
		return topicReplyCount;
	}
	/**
	 * @return the topicLikeCount
	 */
	public int getTopicLikeCount() {
		return topicLikeCount;
	}
	/**
	 * @return the replyLikeCount
	 */
	public int getReplyLikeCount() {
		return replyLikeCount;
	}
	/**
	 * Missing keys read as 0 through optInt and optLong; a null object leaves every value
	 * unchanged.
	 */
	public void fromJSON(JSONObject json, String jsonStr) {
		if (json != null)
		{
			topicReplyCount = json.optInt("topic_reply_count");
			topicLikeCount = json.optInt("topic_like_count");
			imageReplyCount = json.optInt("image_reply_count");
			imageLikeCount = json.optInt("image_like_count");
			replyLikeCount = json.optInt("reply_like_count");
			time = json.optLong("time");
		}
	}
}
