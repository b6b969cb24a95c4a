/*
 * Tracks how many security verifications are left for a login account and when the account was
 * disabled. Each failed verification lowers the count from 2, and at zero disable records the
 * time, saves through SsoManager and posts an account-disabled notification carrying this object.
 * The state expires 24 hours after the disable time. fromJSON restores a saved state and
 * recomputes the count from that expiry.
 */
package com.elmetia.forum;

import android.content.Context;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.util.KTLog;
import com.elmetia.login.SsoManager;

import org.json.JSONObject;

/**
 * SSOUser
 * 
 */
public class SsoDisabledState implements JSONModel {
	public User user;
	private long disabledTime;
	/**
	 * Starts at 2; reset and clear restore 2.
	 */
	private int securityVerifyCount = 2;

	private void disable(Context context, boolean save) {
		disabledTime = System.currentTimeMillis();
		securityVerifyCount = 0;
		if (save)
			persist(context);
		NotificationData notification = new NotificationData(
				"com.elmetia.notification.sso.account.disabled");
		notification.payload = this;
		NotificationCenter.postNotification(notification);
	}

	public boolean isExpired() {
		// Example: with disabledTime 0, as after reset or clear, this is always true.
		return System.currentTimeMillis() > disabledTime + 24 * 60 * 60 * 1000L;
	}

	public JSONObject toJSON() {
		try {
			JSONObject obj = new JSONObject();
			if (user != null)
				obj.put("user", user.toJson());
			obj.put("disabled_time", disabledTime);
			obj.put("security_verify_count", securityVerifyCount);
			return obj;
		} catch (Exception e) {
			KTLog.d("KTSSOUser", "", e);
			// Any failure while building the JSON returns null instead of an object.
			return null;
		}
	}

	@Override
	public void fromJSON(JSONObject jsonObj, String jsonStr) {
		if (jsonObj != null) {
			user = new User();
			user.fromJSON(jsonObj.optJSONObject("user"), jsonStr);
			disabledTime = jsonObj.optLong("disabled_time");
			securityVerifyCount = jsonObj.optInt("security_verify_count");
			// While the disabled period lasts no verification is left;
			// once it has expired the counter is reset.
			if (!isExpired())
				securityVerifyCount = 0;
			// Example: a saved count of 1 with disabled_time 0 is already expired and keeps 1,
			// while a count of 0 becomes 2.
			if (isExpired() && securityVerifyCount == 0)
				securityVerifyCount = 2;
		}
	}

	/**
	 * reset the state, hence a new login operation can be made.
	 * 
	 * @param context
	 */
	public void reset(Context context) {
		// Unlike clear, this also saves the new state.
		securityVerifyCount = 2;
		disabledTime = 0;
		persist(context);
	}

	public void decrementVerify(Context context) {
		--securityVerifyCount;
		// Example: from 2 the first call leaves 1 and saves; the second reaches 0 and disables.
		if (securityVerifyCount <= 0)
			disable(context, true);
		else
			persist(context);
	}

	public int getSecurityVerifyCount() {
		return securityVerifyCount;
	}

	private void persist(Context context) {
		SsoManager.saveAccount(context, this);
	}

	/**
	 * Restores the defaults in memory only, without saving.
	 */
	public void clear() {
		securityVerifyCount = 2;
		disabledTime = 0;
	}
}
