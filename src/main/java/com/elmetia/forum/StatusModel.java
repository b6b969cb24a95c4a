/*
 * Reads a numeric status from a server response; a null object leaves it unchanged.
 */
package com.elmetia.forum;

import org.json.JSONObject;

/**
 * Status model for server response
 */
public class StatusModel implements JSONModel {
	public int status;

	public void fromJSON(JSONObject jsonObj, String jsonStr) {
		if (jsonObj != null) {
			status = jsonObj.optInt("status");
		}
	}

}
