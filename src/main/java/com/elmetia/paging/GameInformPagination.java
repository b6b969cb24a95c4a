/*
 * Parses a page of notification items and a last_msg_id marker, falling back to the first item's
 * message id when the marker is empty or "0".
 */
package com.elmetia.paging;

import android.text.TextUtils;

import com.lanvotec.util.KTLog;
import com.elmetia.forum.JSONModel;
import com.elmetia.forum.Notification;
import com.elmetia.forum.Paginator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameInformPagination extends Paginator {
	
	public String lastMsgId;

	public GameInformPagination(String listKey, Class itemClass) {
		super(listKey, itemClass);
	}
	
	@Override
	public void fromJSON(JSONObject jsonObj, String jsonStr) {
		super.fromJSON(jsonObj, jsonStr);
		
		lastMsgId = jsonObj.optString("last_msg_id");
		
		JSONArray contentArray = jsonObj.optJSONArray(listKey);
		int len = contentArray == null ? 0 : contentArray.length();
		items = new ArrayList<JSONModel>();
        for (int i = 0; i < len; i++) {
        	if(itemClass != null && JSONModel.class.isAssignableFrom(itemClass)){
    			try {
					Object obj = itemClass.newInstance();
					((JSONModel) obj).fromJSON(contentArray.optJSONObject(i), jsonStr);
					items.add((JSONModel)obj);
					// Only index 0 is checked, so a first element that fails to instantiate leaves
					// the marker as parsed. The cast requires itemClass to be Notification or a
					// subclass.
					if(i == 0 && (TextUtils.isEmpty(lastMsgId) || "0".equals(lastMsgId))){
						lastMsgId = ((Notification)obj).msgId;
					}
				} catch (InstantiationException e) {
					KTLog.d("KTGameInformPagination", "", e);
				} catch (IllegalAccessException e) {
					KTLog.d("KTGameInformPagination", "", e);
				}
        	}
        }
	}
}
