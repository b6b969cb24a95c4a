/*
 * Represents one analytics event: id, session, timestamp and string params. It has two JSON forms.
 * toJson and fromJson round-trip every field for the cache file, while toEventJson builds the
 * compact upload form with the params placed beside id and ts. A failed parse marks the event
 * invalid, so the loader can skip it.
 */
package com.lanvotec.plugin.analytics.um4kt;

import android.text.TextUtils;

import com.lanvotec.util.KTLog;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class UMEvent {
    String session;
    String eventId;
    Hashtable<String, String> params;
    @Deprecated long duration;
    long timestamp;
    /**
     * Cleared only by a failed fromJson; toJson then returns null.
     */
    boolean valid = true;

    UMEvent() {

    }

    /**
     * Stamps the current time and copies each attribute value as a string via toString. A null map
     * leaves params null, and appKey is not stored.
     */
    UMEvent(String appKey, String eventId, Map<String, String> attributes) {
        this.eventId = eventId;
        this.timestamp = System.currentTimeMillis();
        if(attributes != null) {
            this.params = new Hashtable<String, String>();
            Set<String> keys = attributes.keySet();
            Iterator<String> iter = keys.iterator();
            while(iter.hasNext()) {
                String key = iter.next();
                String value = attributes.get(key).toString();
                params.put(key, value);
            }
        }
    }

    void fromJson(String s) {
        if(TextUtils.isEmpty(s)) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(s);
            // Missing fields become empty strings or 0 rather than failing, so only malformed JSON
            // marks the event invalid.
            session = obj.optString("session");
            eventId = obj.optString("eventId");
            duration = obj.optLong("duration");
            timestamp = obj.optLong("timestamp");
            JSONObject paramsObj = obj.optJSONObject("params");
            if(paramsObj != null) {
                params = new Hashtable<String, String>();
                Iterator<String> keys = paramsObj.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    String value = paramsObj.optString(key);
                    params.put(key, value);
                }
            }
        } catch(Exception e) {
            valid = false;
        }
    }

    JSONObject toJson() {
        try {
            if(!valid) {
                return null;
            }
            JSONObject obj = new JSONObject();
            obj.put("session", session);
            obj.put("eventId", eventId);
            // duration is stored in the cache form but left out of the upload form.
            obj.put("duration", duration);
            obj.put("timestamp", timestamp);
            if(params != null) {
                JSONObject paramObj = new JSONObject();
                Enumeration<String> keys = params.keys();
                while(keys.hasMoreElements()) {
                    String key = keys.nextElement();
                    String value = params.get(key);
                    paramObj.put(key, value);
                }
                obj.put("params", paramObj);
            }
            return obj;
        } catch(Exception e) {
            return null;
        }
    }

    JSONObject toEventJson() {
        try {
            JSONObject eventObj = new JSONObject();
            eventObj.put("id", eventId);
            eventObj.put("ts", timestamp);
            // Params become top-level keys after id and ts, so a param named id or ts replaces
            // that field.
            if(params != null) {
                Enumeration<String> paramKeys = params.keys();
                while(paramKeys.hasMoreElements()) {
                    String paramKey = paramKeys.nextElement();
                    String paramValue = params.get(paramKey);
                    eventObj.put(paramKey, paramValue);
                }
            }
            return eventObj;
        } catch(Exception e) {
            KTLog.d("KTUMEvent", "", e);
        }
        return null;
    }
}
