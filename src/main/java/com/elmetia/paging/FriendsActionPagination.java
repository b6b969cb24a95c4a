/*
 * Parses a page of friend-action items plus require_count, request_id and target_user_id, and
 * reports a total derived from the page size instead of a parsed count.
 */
package com.elmetia.paging;

import com.lanvotec.util.KTLog;
import com.elmetia.forum.JSONModel;
import com.elmetia.forum.Paginator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsActionPagination extends Paginator {
	
	public int requireCount;
	public String requestId;
	public String targetUserId;
	
	public FriendsActionPagination(String listKey, Class itemClass) {
		super(listKey, itemClass);
	}
	
	@Override
	public int getTotal(){
		// When nextCursor is a multiple of requireCount the total is one more than the list size:
		// requireCount 20, nextCursor 40 and 20 items give 21, while nextCursor 45 gives 20;
		// requireCount 0 gives the size and avoids division by zero.
		if(requireCount != 0 && nextCursor % requireCount == 0){
			return items.size() + 1;
		}
		return items.size();
	}

	@Override
    public void fromJSON(JSONObject jsonObj, String jsonStr) {
        super.fromJSON(jsonObj, jsonStr);
        
        requireCount = jsonObj.optInt("require_count");
		requestId = jsonObj.optString("request_id");
		targetUserId = jsonObj.optString("target_user_id");
        
        JSONArray jsonArray = jsonObj.optJSONArray(listKey);
		int len = jsonArray == null ? 0 : jsonArray.length();
		items = new ArrayList<JSONModel>();
		// Each array element becomes a fresh itemClass instance, and a failed instantiation is
		// logged and that element skipped.
		for (int i = 0; i < len; i++) {
        	if(itemClass != null && JSONModel.class.isAssignableFrom(itemClass)){
    			try {
					Object obj = itemClass.newInstance();
					((JSONModel) obj).fromJSON(jsonArray.optJSONObject(i), jsonStr);
					items.add((JSONModel)obj);
				} catch (InstantiationException e) {
					KTLog.d("KTFriendsActionPagination", "", e);
				} catch (IllegalAccessException e) {
					KTLog.d("KTFriendsActionPagination", "", e);
				}
        	}
        }
	}
}
