/*
 * Holds one account's credentials for a social network and converts them between a Uri's query
 * parameters, a database Cursor row, ContentValues, a JSONObject and a KTSNSUser. The six stored
 * keys, listed in KRSNSAccountKey, are also the column names of the tokens table that KTSNSUtils
 * reads and writes, so a renamed key must change in both places. Instances come from the two
 * static factories, or from the constructor plus setters.
 */
package com.lanvotec.plugin.sns;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class KTSNSAccount {
	/* about account */
	private String accessToken;

	private String accessTokenSecret;

	private String userId;

	private String refreshToken;

	/**
	 * Stored under "token_exittime", which KTSNSUtils names KEY_EXPIRETIME; it is kept as a string
	 * and never parsed here.
	 */
	private String tokenExitTime;

	private String snsId;

	/**
	 * org.json removes a key whose value is put as null, so unset fields are simply absent from
	 * the result; the explicit accessToken check has the same effect. A JSONException leaves the
	 * object holding whatever was added before it.
	 */
	public JSONObject JSONRepresentation() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("sns_id", this.snsId);
			if (this.accessToken != null) {
				jsonObject.put("access_token", this.accessToken);
			}
			jsonObject.put("access_token_secret", this.accessTokenSecret);
			jsonObject.put("user_id", this.userId);
			jsonObject.put("refresh_token", this.refreshToken);
			jsonObject.put("token_exittime", this.tokenExitTime);
		} catch (JSONException e) {
		}
		return jsonObject;
	}

	/**
	 * Unlike the JSON form, this writes all six columns, nulls included. An update through
	 * KTSNSUtils.saveAccount therefore overwrites a stored value with NULL wherever the field is
	 * unset.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("sns_id", this.snsId);
		values.put("access_token", this.accessToken);
		values.put("access_token_secret", this.accessTokenSecret);
		values.put("user_id", this.userId);
		values.put("refresh_token", this.refreshToken);
		values.put("token_exittime", this.tokenExitTime);
		return values;
	}

	// getter & settings
	public String getAccessToken() {
		return this.accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getTokenExitTime() {
		return this.tokenExitTime;
	}

	public void setTokenExitTime(String tokenExitTime) {
		this.tokenExitTime = tokenExitTime;
	}

	public String getAccessTokenSecret() {
		return this.accessTokenSecret;
	}

	public void setAccessTokenSecret(String accessTokenSecret) {
		this.accessTokenSecret = accessTokenSecret;
	}

	public String getUserId() {
		return this.userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getRefreshToken() {
		return this.refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getSnsId() {
		return this.snsId;
	}

	public void setSnsId(String snsId) {
		this.snsId = snsId;
	}

	// init methods
	private void loadFromUri(Uri uri) {
		// Reads only four parameters, leaving accessTokenSecret and refreshToken unset; any
		// parameter missing from the query yields null.
		this.accessToken = uri.getQueryParameter("access_token");
		this.userId = uri.getQueryParameter("user_id");
		this.snsId = uri.getQueryParameter("sns_id");
		this.tokenExitTime = uri.getQueryParameter("token_exittime");
	}

	public static KTSNSAccount createFromUri(Uri uri) {
		KTSNSAccount account = new KTSNSAccount();
		account.loadFromUri(uri);
		return account;
	}

	private void loadFromCursor(Cursor cursor) {
		// The cursor must already sit on a row of the tokens table; this reads that row only and
		// does not move the cursor.
		this.snsId = cursor.getString(cursor.getColumnIndex("sns_id"));
		this.accessToken = cursor.getString(cursor.getColumnIndex("access_token"));
		this.accessTokenSecret = cursor.getString(cursor.getColumnIndex("access_token_secret"));
		this.userId = cursor.getString(cursor.getColumnIndex("user_id"));
		this.tokenExitTime = cursor.getString(cursor.getColumnIndex("token_exittime"));
		this.refreshToken = cursor.getString(cursor.getColumnIndex("refresh_token"));
	}

	public static KTSNSAccount createFromCursor(Cursor cursor) {
		KTSNSAccount account = new KTSNSAccount();
		account.loadFromCursor(cursor);
		return account;
	}

	public KTSNSUser toSNSUser() {
		// Copies only the user id and snsId, the latter becoming the user's snsType; the other
		// profile fields stay null and gender stays unknown.
		com.lanvotec.plugin.sns.KTSNSUser user = new com.lanvotec.plugin.sns.KTSNSUser();
		user.setUserId(this.userId);
		user.setSnsType(this.snsId);
		return user;
	}

	public static abstract interface KRSNSAccountKey {
		public static final String KRSNSAccountKey_snsId = "sns_id";
		public static final String KRSNSAccountKey_accessToken = "access_token";
		public static final String KRSNSAccountKey_accessTokenSecret = "access_token_secret";
		public static final String KRSNSAccountKey_userId = "user_id";
		public static final String KRSNSAccountKey_refreshToken = "refresh_token";
		public static final String KRSNSAccountKey_tokenExitTime = "token_exittime";
	}
}
