package com.elmetia.forum;

import org.json.JSONObject;

/**
 * Extend this interface if you want the model a "JSONModel"
 * 
 */
public interface JSONModel {
	/**
	 * Parsing the model data from JSON object
	 * @param obj The JSON
	 * @param fullJson All the json object which the obj belongs to or shows in 
	 */
	public void fromJSON(JSONObject obj,String fullJson);
}
