/*
 * Parses one page of a list response: the total, time, cursors and game id, plus the array stored
 * under listKey. Each element becomes a new instance of itemClass, built through its no-argument
 * constructor, and is filled through its own fromJSON. Callers choose the array key and item type
 * in the constructor before calling fromJSON.
 */
package com.elmetia.forum;

import com.lanvotec.util.KTLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * KTPaginator parses a paginated list response
 * 
 */
public class Paginator implements JSONModel {

	public int total;
	public long time;
	public int previousCursor;
	public int nextCursor;
	public String previousCursorStr;
	public String nextCursorStr;
	public String gameId;
	public String listKey;
	public Class itemClass;
	public ArrayList<JSONModel> items;
	/**
	 * Static, so it holds the most recent non-null JSON passed to any Paginator instance.
	 */
	private static JSONObject lastJson;

	public Paginator(String jsonKey, Class myclass) {
		listKey = jsonKey;
		itemClass = myclass;
	}

	public void fromJSON(JSONObject jsonObj, String jsonStr) {
		if (jsonObj != null) {
			lastJson = jsonObj;
			
			total = jsonObj.optInt("total");
			time = jsonObj.optLong("time");
			previousCursor = jsonObj.optInt("previous_cursor");
			nextCursor = jsonObj.optInt("next_cursor");
			previousCursorStr = jsonObj.optString("previous_cursor_str");
			nextCursorStr = jsonObj.optString("next_cursor_str");
			gameId = jsonObj.optString("game_id");

			// Example: listKey "topics" with a three-element array and itemClass Topic.class
			// yields three Topic items.
			JSONArray jsonArray = jsonObj.optJSONArray(listKey);
			int len = jsonArray == null ? 0 : jsonArray.length();
			items = new ArrayList<JSONModel>();
			for (int i = 0; i < len; i++) {
				// When itemClass is null or not a JSONModel, no items are built and the list stays
				// empty.
				if (itemClass != null
						&& JSONModel.class.isAssignableFrom(itemClass)) {
					JSONModel obj = null;
					try {
						obj = (JSONModel) itemClass.newInstance();
						// Each item also receives the whole response string as its full JSON.
						obj.fromJSON(jsonArray.optJSONObject(i), jsonStr);
						items.add(obj);
					} catch (InstantiationException e) {
						// A class that cannot be instantiated is logged and skipped, so items can
						// be shorter than the array.
						KTLog.d("KTPaginator", "", e);
					} catch (IllegalAccessException e) {
						KTLog.d("KTPaginator", "", e);
					}
				}
			}
		}
	}

	public long getTime() {
		return time;
	}

	public ArrayList<JSONModel> getItems() {
		return items;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	/**
	 * Returns 0 before any non-null fromJSON, while items is still null.
	 */
	public int size() {
		return items == null ? 0 : items.size();
	}
}
