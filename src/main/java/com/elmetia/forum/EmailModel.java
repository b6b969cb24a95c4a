/*
 * Holds the email value read from the "email" key; a null object leaves it unchanged.
 */
package com.elmetia.forum;

import org.json.JSONObject;

/**
 * Model holding an email address
 */
public class EmailModel implements JSONModel {

	private String email;

	public void fromJSON(JSONObject jsonObj, String jsonStr) {
		if (jsonObj != null) {
			email = jsonObj.optString("email");
		}
	}

}
