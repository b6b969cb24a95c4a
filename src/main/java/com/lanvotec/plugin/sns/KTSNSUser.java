/*
 * Holds one social-network user's profile: identifiers, names, avatar links, introduction, city
 * and an integer gender code, with plain accessors. It renders the profile either as a JSON
 * string, using key names that match KRSNSUserKey, or as a readable multi-line dump.
 * KTSNSAccount.toSNSUser fills only the id and type, so the other fields may be null.
 */
package com.lanvotec.plugin.sns;

import org.json.JSONException;
import org.json.JSONObject;

public class KTSNSUser {

	// some constants
	public static final int GENDER_UNKNOWN = 0;
	public static final int GENDER_MALE = 1;
	public static final int GENDER_FEMALE = 2;

	private String avatarUrl;
	private String introduction;
	private String largeAvatarUrl;
	private String nickname;
	private String screenName;
	private String city;
	private String snsType;
	private String userId;
	private int gender;

	/**
	 * Gender starts at GENDER_UNKNOWN, the same 0 that an int field would default to.
	 */
	public KTSNSUser() {
		this.gender = GENDER_UNKNOWN;
	}

	public String getScreenNameSpell() {
		String outString = null;
		if (getScreenName() != null && !"".equals(getScreenName())) {
		}
		return outString;
	}

	public String getAvatarUrl() {
		return this.avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getIntroduction() {
		return this.introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public String getLargeAvatarUrl() {
		return this.largeAvatarUrl;
	}

	public void setLargeAvatarUrl(String largeAvatarUrl) {
		this.largeAvatarUrl = largeAvatarUrl;
	}

	public String getNickname() {
		return this.nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getScreenName() {
		return this.screenName;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public String getCity() {
		return this.city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getSnsType() {
		return this.snsType;
	}

	public void setSnsType(String snsType) {
		this.snsType = snsType;
	}

	public String getUserId() {
		return this.userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public int getGender() {
		return this.gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	/**
	 * Returns the JSON text rather than a JSONObject. Null string fields are left out because
	 * org.json drops null values, and gender is always present as a number. largeAvatarUrl is not
	 * written, even though KRSNSUserKey has a key for it.
	 */
	public String JSONRepresentation() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("sns_type", this.snsType);
			jsonObject.put("nickname", this.nickname);
			jsonObject.put("screen_name", this.screenName);
			jsonObject.put("user_id", this.userId);
			jsonObject.put("avatar_url", this.avatarUrl);
			jsonObject.put("gender", this.gender);
			jsonObject.put("introduction", this.introduction);
			jsonObject.put("city", this.city);
		} catch (JSONException e) {
		}
		return jsonObject.toString();
	}

	@Override
	public String toString() {
		// Appends nine fields as "label:value", each followed by a blank line, in fixed order.
		// Null fields print as the text "null", so snsType "x" with no nickname starts
		// "snsType:x\n\nnickname:null\n\n".
		StringBuffer buf = new StringBuffer();
		buf.append("snsType:");
		buf.append(getSnsType());
		buf.append("\n\n");

		buf.append("nickname:");
		buf.append(getNickname());
		buf.append("\n\n");

		buf.append("screenName:");
		buf.append(getScreenName());
		buf.append("\n\n");

		buf.append("userId:");
		buf.append(getUserId());
		buf.append("\n\n");

		buf.append("avatarUrl:");
		buf.append(getAvatarUrl());
		buf.append("\n\n");

		buf.append("largeAvatarUrl:");
		buf.append(getLargeAvatarUrl());
		buf.append("\n\n");

		buf.append("gender:");
		buf.append(getGender());
		buf.append("\n\n");

		buf.append("introduction:");
		buf.append(getIntroduction());
		buf.append("\n\n");

		buf.append("city:");
		buf.append(getCity());
		buf.append("\n\n");
		return buf.toString();
	}

	/**
	 * USERID shares the "user_id" string with KTSNSAccount's key, so both JSON forms name the user
	 * id the same way.
	 */
	public static abstract interface KRSNSUserKey {

		public final static String SNSTYPE = "sns_type";
		public final static String NICKNAME = "nickname";
		public final static String SCREEN_NAME = "screen_name";
		public final static String USERID = "user_id";
		public final static String AVATAR_URL = "avatar_url";
		public final static String LARGE_AVATAR_URL = "large_avatar_url";
		public final static String GENDER = "gender";
		public final static String INTRODUCTION = "introduction";
		public final static String CITY = "city";

	}

}
