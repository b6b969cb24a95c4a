/*
 * Game entry holding id, name, description, icon URL and download URL, read only through fromJSON
 * or the static parse factory.
 */
package com.elmetia.forum;

import com.elmetia.core.ItemModel;

import org.json.JSONObject;

public class GameInfo implements ItemModel,JSONModel{
	
	/**
	 * Builds a new instance through fillFrom, which calls fromJSON with an empty full-JSON string
	 * that fromJSON does not read.
	 */
	public static final GameInfo parse(JSONObject jsonObj){
		GameInfo gameModel = new GameInfo();
		gameModel.fillFrom(jsonObj);
		return gameModel;
	}
	void fillFrom(JSONObject jsonObj){
		this.fromJSON(jsonObj,"");
	}
	
	private String id;
	private String iconUrl;
	private String downloadUrl;
	private String description;
	private String name;
	public String getId() {
		return id;
	}
	public String getIconUrl() {
		return iconUrl;
	}
	public String getDownloadUrl() {
		return downloadUrl;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getName(){
		return name;
	}
	
	@Override
	public void fromJSON(JSONObject jsonObj, String jsonStr) {
		id = jsonObj.optString("id");
		name = jsonObj.optString("name");
		description = jsonObj.optString("description");
		iconUrl = jsonObj.optString("icon_url");
		downloadUrl = jsonObj.optString("download_url");

	}

}
