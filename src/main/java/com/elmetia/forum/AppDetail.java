package com.elmetia.forum;

import java.util.ArrayList;

import com.elmetia.core.ItemModel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The model representing the app
 * 
 */
public class AppDetail implements ItemModel, JSONModel {

	/**
	 * The app icon url
	 **/
	public String iconUrl;
	/**
	 * The app title
	 **/
	public String title;
	/**
	 * The app description
	 **/
	public String description;
	/**
	 * The app download url
	 **/
	public String downloadUrl;
	/**
	 * The app screenshot list
	 **/
	public ArrayList<String> screenshots;

	@Override
	public String getId() {
		return null;
	}

	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
		// A null json leaves every field, including screenshots, unchanged.
		if (json != null) {
			iconUrl = json.optString("icon_url");
			title = json.optString("title");
			description = json.optString("description");
			downloadUrl = json.optString("download_url");
			JSONArray images = json.optJSONArray("screenshots");
			int imagelen = images == null ? 0 : images.length();
			// screenshots is replaced on each parse and is empty when the key is missing. Entries
			// keep the server's order, one url per element.
			screenshots = new ArrayList<String>();
			for (int i = 0; i < imagelen; i++) {
				String url = images.optJSONObject(i).optString("url");
				screenshots.add(url);
			}
		}
	}
}
