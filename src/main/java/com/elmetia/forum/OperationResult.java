/*
 * Reads the success_count of an operation; a null object leaves the count unchanged.
 */
package com.elmetia.forum;

import org.json.JSONObject;

public class OperationResult implements JSONModel {

	public int successCount;

	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
		if (json != null) {
			successCount = json.optInt("success_count");
		}
	}
}
