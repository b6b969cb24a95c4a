package com.elmetia.forum;

import com.elmetia.core.ItemModel;

import org.json.JSONObject;

/**
 * The activity list model
 */
public class ActivityModel implements ItemModel, JSONModel{
	/**The activity type**/
	public String type;
	/**The create time of this activity**/
	public String createTime;
	/**The user who triggered this event**/
	public User actor;
	public Topic topic;
	public Reply reply;
	
	public String getId(){
		return null;
	}
	/**
	 * obj must be non-null. A missing or non-object actor, topic or reply leaves that field
	 * unchanged instead of clearing it.
	 */
	@Override
	public void fromJSON(JSONObject obj, String jsonStr) {
		type = obj.optString("type");
		createTime = obj.optString("create_time");
		JSONObject actorObj = obj.optJSONObject("actor");
		if(actorObj != null){
			actor = User.parse(actorObj);
		}
		JSONObject topicObj = obj.optJSONObject("topic");
		if(topicObj != null){
			topic = Topic.parse(topicObj);
		}
		JSONObject replyObj = obj.optJSONObject("reply");
		if(replyObj != null){
			reply = Reply.parse(replyObj);
		}
		
	}

}
