/*
 * Holds one topic detail response as three lists: topics, topic images and games. fromJSON refills
 * them from the matching JSON arrays using Topic.parse and GameInfo.parse.
 */
package com.elmetia.paging;

import com.elmetia.forum.GameInfo;
import com.elmetia.forum.Topic;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicDetail implements TopicDetailSource{
	private ArrayList<Topic> topics;
	private ArrayList<Topic> topicImages;
	private ArrayList<GameInfo> games;
	
	/**
	 * The lists are created once and only cleared afterwards, so the getters hand out the same
	 * live lists that each fromJSON call empties and refills.
	 */
	public TopicDetail(){
		topics = new ArrayList<Topic>();
		topicImages = new ArrayList<Topic>();
		games = new ArrayList<GameInfo>();
	}
	
	public ArrayList<Topic> getTopics(){
		return topics;
	}
	
	public ArrayList<Topic> getTopicImages(){
		return topicImages;
	}
	
	public ArrayList<GameInfo> getGames(){
		return games;
	}
	
	@Override
	public void fromJSON(JSONObject jsonObj, String jsonStr) {
		// A missing or non-array key leaves that list empty; jsonObj itself must not be null.
		topics.clear();
		
		JSONArray topicsArray = jsonObj.optJSONArray("topics");
		int len = topicsArray == null ? 0 : topicsArray.length();
		for (int i = 0; i < len; i++) {
				Topic model = Topic.parse(topicsArray.optJSONObject(i));
				topics.add(model);
		}
		
		topicImages.clear();
		JSONArray imagesArray = jsonObj.optJSONArray("topic_images");
		len = imagesArray == null ? 0 : imagesArray.length();
		for (int i = 0; i < len; i++) {
				Topic model = Topic.parse(imagesArray.optJSONObject(i));
				topicImages.add(model);
		}
		
		games.clear();
		JSONArray gamesArray = jsonObj.optJSONArray("games");
		len = gamesArray == null ? 0 : gamesArray.length();
		for (int i = 0; i < len; i++) {
				GameInfo model = GameInfo.parse(gamesArray.optJSONObject(i));
				games.add(model);
		}
	}
}
