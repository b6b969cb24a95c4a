/*
 * Holds app-wide settings as static fields filled from one configuration JSON string. parse reads
 * that string, sets the enabled flag, app info, module switches, topic categories, report types
 * and third-party keys, marks the data as loaded, and then posts a base-info-updated notification.
 * save writes the raw string Base64-encoded into preferences, or writes the separate keys when no
 * string was ever parsed. restore reads the stored string back and calls parse, and falls back to
 * the separate keys when there is none. isEnabled is true only after a successful parse whose
 * enabled value is not off.
 */
package com.elmetia.forum;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.Persistence;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseInfo {
	/**
	 * Starts true, but isEnabled also needs loaded, so nothing reports enabled before a successful
	 * parse.
	 */
	private static boolean enabled = true;
	public static String baseInfoJson;

	public static int appType;
	public static int gameId;
	public static int groupId;
	public static String appName;
	public static String appIconUrl;
	public static String appDownloadUrl;
	public static String sessionServer;
	public static String analyticsElmetiaKey;
	public static String analyticsGameKey;
	public static String chatAppKey;
	private static boolean loaded = false;
	
	public static final boolean isEnabled(){
		return enabled && loaded;
	}

	public static boolean flagSet = false;

	/**
	 * Keys 0 to 3 are filled by parse from store_config; a module id that parse never set reads as
	 * false in isModuleEnabled.
	 */
	private static Hashtable<Integer, Boolean> moduleSwitches = new Hashtable<Integer, Boolean>();

	public static boolean isModuleEnabled(int module) {
		Object obj = moduleSwitches.get(module);
		if (obj != null) {
			return (Boolean) obj;
		}
		return false;
	}

	public static class TopicCategory {

		public int id;
		public String name;

		public void fromJSON(JSONObject obj) {
			if (obj != null) {
				id = obj.optInt("id");
				name = obj.optString("name");
			}
		}
	}

	/**
	 * Shared by all callers and cleared only when a new category_list array arrives, so a response
	 * without it keeps the previous entries.
	 */
	public static ArrayList<TopicCategory> topicCategories = new ArrayList<TopicCategory>();

	public static class ReportType {
		public String rtype;
		public String name;

		public void fromJSON(JSONObject obj) {
			if (obj != null) {
				rtype = obj.optString("rtype");
				name = obj.optString("name");
			}
		}

	}

	public static ArrayList<ReportType> reportTypes = new ArrayList<ReportType>();

	/**
	 * Only the exact lowercase value "on" counts; a missing key gives optString's empty string and
	 * so reads as off.
	 */
	private static boolean isOn(String s) {
		return "on".equals(s) ? true : false;
	}

	public static void parse(String s) {
		// An empty input is only logged here; the JSONObject constructor below then throws, and
		// the catch block logs that failure.
		if (TextUtils.isEmpty(s)) {
			KTLog.d("KTBaseInfo", "Parse KT base info failed! empty string");
		}

		try {
			JSONObject json = new JSONObject(s);
			// Set only after the constructor succeeds, so save never stores text that failed to
			// parse as JSON.
			baseInfoJson = s;
			KTLog.v("KTBaseInfo", "-----base info: " + json);
			// Only the exact value "off" disables; a missing key keeps enabled true.
			enabled = !"off".equals(json.optString("enabled"));
			sessionServer = json.optString("s_s");
			chatAppKey = json.optString("chat_app_key");

			// app info
			JSONObject gameInfo = json.optJSONObject("app_info");
			// When app_info is missing, the previous app values stay as they were.
			if (gameInfo != null) {
				appType = gameInfo.optInt("app_type");
				gameId = gameInfo.optInt("game_id");
				groupId = gameInfo.optInt("game_groupid");
				appName = gameInfo.optString("app_name");
				appIconUrl = gameInfo.optString("app_icon_url");
				appDownloadUrl = gameInfo.optString("app_download_url");
			}

			// StoreConfig
			JSONObject storeConfig = json.optJSONObject("store_config");
			if(storeConfig!=null){
				JSONObject mgJson = storeConfig.optJSONObject("display_storetrigger_in");
				// Example: mainpage "on" and discussion "off" give switch 0 true and switch 1
				// false.
				if(moduleSwitches!=null && mgJson!=null){
					moduleSwitches.put(0, 
							isOn(mgJson.optString("mainpage")));
					moduleSwitches.put(1, 
							isOn(mgJson.optString("discussion")));
					moduleSwitches.put(2, 
							isOn(mgJson.optString("userpage")));
					moduleSwitches.put(3, 
							isOn(mgJson.optString("profile")));
				}
			}
			
			// Topic Category list
			JSONObject topicJson = json.optJSONObject("topic_config");
			if (topicJson != null) {
				JSONArray topicCatogories = topicJson.optJSONArray("category_list");
				if (topicCatogories != null) {
					topicCategories.clear();
					int len = topicCatogories.length();
					for (int i = 0; i < len; i++) {
						TopicCategory category = new TopicCategory();
						// getJSONObject throws when an element is not an object; the catch then
						// ends the parse with a partial list and leaves loaded unchanged.
						category.fromJSON(topicCatogories.getJSONObject(i));
						topicCategories.add(category);
					}
				}
			}

			// extract report type
			JSONArray report_types = json.optJSONArray("report_types");
			if(report_types!=null){
				reportTypes.clear();
				int len = report_types.length();
				for(int i = 0;i<len;i++){
					ReportType reportType = new ReportType();
					reportType.fromJSON(report_types.getJSONObject(i));
					reportTypes.add(reportType);
				}
			}

			// third party keys;
			JSONObject thirdPartyKeys = json
					.optJSONObject("thirdparty_keys");
			if (thirdPartyKeys != null) {
				analyticsElmetiaKey = thirdPartyKeys
						.optString("analytics_elmetia");
				analyticsGameKey = thirdPartyKeys.optString("analytics_game");
			}

			// Reached only when no step above threw.
			loaded = true;

		} catch (Exception e) {
			KTLog.e("KTBaseInfo", "Parse KT base info failed!", e);
		}

		// Posted whether or not parsing succeeded, so listeners need isLoaded to tell success from
		// failure.
		NotificationCenter.postNotification(new NotificationData("com.elmetia.notification.baseinfo.updated"));
	}

	public synchronized static void save(Context context){
		SharedPreferences.Editor editor = Persistence.getEditor(context);
		// When a parsed string exists, only that string is stored, because restore rebuilds every
		// key from it through parse.
		if(!TextUtils.isEmpty(baseInfoJson)){
			String s;
			try {
				s = Base64.encodeToString(baseInfoJson.getBytes("utf-8"), Base64.DEFAULT);
				editor.putString("kt_app_baseinfo", s);
			} catch (Exception e) {			
			}
		}
		else{
			if(!TextUtils.isEmpty(analyticsGameKey))
			{
				editor.putString("kt_analytics_appkey_for_game", analyticsGameKey);
			}
			if(!TextUtils.isEmpty(analyticsElmetiaKey))
			{
				editor.putString("kt_analytics_appkey_for_kt", analyticsElmetiaKey);
			}
			if(!TextUtils.isEmpty(chatAppKey))
			{
				editor.putString("kt_chat_appkey_for_game", chatAppKey);
			}
			else{
				// An empty chat key removes the stored one, while empty analytics keys leave their
				// stored values in place.
				editor.remove("kt_chat_appkey_for_game");
			}
		}
		
		Persistence.commitAsync(editor);
	}
	
	public synchronized static void restore(Context context){
			SharedPreferences sp = Persistence.getPreferences(context);
			String s = sp.getString("kt_app_baseinfo", null);
			if (!TextUtils.isEmpty(s)) {
				byte[] data = Base64.decode(s,Base64.DEFAULT);
				try {
					s = new String(data,"utf-8");
					parse(s);
					// Returning here skips the separate keys, since parse has already set them
					// from the restored JSON.
					return;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}				
			}
			
			// Reached when no string was stored or its decoding failed.
			analyticsElmetiaKey = sp.getString("kt_analytics_appkey_for_kt", null);
			analyticsGameKey = sp.getString("kt_analytics_appkey_for_game", null);
			chatAppKey = sp.getString("kt_chat_appkey_for_game", null);
	}
	
	public static boolean isLoaded() {
		return loaded;
	}
}
