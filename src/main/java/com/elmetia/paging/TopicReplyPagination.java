/*
 * Parses a page of topic replies and a topic_id string, building each reply as a new itemClass
 * instance that its own fromJSON fills.
 */
package com.elmetia.paging;

import com.lanvotec.util.KTLog;
import com.elmetia.forum.JSONModel;
import com.elmetia.forum.Paginator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicReplyPagination extends Paginator {
	
	public String topicId;

	public TopicReplyPagination(String listKey, Class itemClass) {
		super(listKey, itemClass);
	}
	
	@Override
	public void fromJSON(JSONObject jsonObj, String jsonStr) {
		super.fromJSON(jsonObj, jsonStr);
		
		topicId = jsonObj.optString("topic_id");
		
		JSONArray topicReplyArray = jsonObj.optJSONArray(listKey);
		int len = topicReplyArray == null ? 0 : topicReplyArray.length();
		// Replaces the list rather than appending; a missing array or a null or non-JSONModel
		// itemClass gives an empty page, and instantiation failures are logged and skipped.
		items = new ArrayList<JSONModel>();
        for (int i = 0; i < len; i++) {
        	if(itemClass != null && JSONModel.class.isAssignableFrom(itemClass)){
    			try {
					Object obj = itemClass.newInstance();
					((JSONModel) obj).fromJSON(topicReplyArray.optJSONObject(i), jsonStr);
					items.add((JSONModel)obj);
				} catch (InstantiationException e) {
					KTLog.d("KTTopicReplyPagination", "", e);
				} catch (IllegalAccessException e) {
					KTLog.d("KTTopicReplyPagination", "", e);
				}
        	}
        }
	}
}
