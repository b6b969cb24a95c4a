package com.elmetia.forum;

import org.json.JSONObject;

/**
 * A empty model(without anything)
 */
public class EmptyModel implements JSONModel {

	/**
	 * Reads nothing, so any input, including null, is accepted.
	 */
	public void fromJSON(JSONObject jsonObj, String jsonStr) {
	}
}
