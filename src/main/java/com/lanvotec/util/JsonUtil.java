/*
 * Returns the given JSONObject when it is non-null, else parses json, giving null for empty or
 * malformed text.
 */
package com.lanvotec.util;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	
	public static final JSONObject toJsonObject(String json, JSONObject jsonObject) {
	    if (jsonObject != null) {
	        return jsonObject;
	    } else if (!TextUtils.isEmpty(json)) {
	        try {
	            return new JSONObject(json);
	        } catch (JSONException e) {
	        }
	    }
	    return null;
	}
}
