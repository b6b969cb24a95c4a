/*
 * Routes account, login and leaderboard calls through a signature check: most public methods pass
 * their sign argument to isSignValid and do nothing, or return null, when it fails. Every login
 * and register variant first logs out the current user, then turns on sync sign-on, then hands off
 * to KTLoginManager, so the session is always reset before the new attempt. The remaining methods
 * forward to leaderboard requests, the cached nickname, password reset, or the registration of
 * handlers for user-action and friends-change events.
 */
package com.elmetia.core;

import android.os.Handler;
import android.text.TextUtils;

import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.util.RSA;
import com.elmetia.forum.User;
import com.elmetia.login.KTLoginManager;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTLeaderboard;

public class ElmeTiaAPIInternal {

	public interface OnResetPasswordListener {
		public void onResetPasswordResult(boolean success, String result, KTError error);
	}

	public static void registerWithUsername(String sign, String username, String password, KTAccountManager.KTLoginListener listener) {
		if (isSignValid(sign)) {
			// logout checks the same sign again and so passes. This ensures a fresh session before
			// registering.
			ElmeTiaAPIInternal.logout(sign);
			KTLoginManager.setSyncSignOn(true);
			KTLoginManager.registerWithUsername(username, password, listener);
		}

	}

	public static void loginWithUsername(String sign, String username, String password, KTAccountManager.KTLoginListener listener) {
		if (isSignValid(sign)) {
			ElmeTiaAPIInternal.logout(sign);
			KTLoginManager.setSyncSignOn(true);
			KTLoginManager.loginWithUsername(username, password, listener);
		}
	}

	public static void registerWithSNS(String sign, String snsType, String token, String userName, KTAccountManager.KTLoginListener listener) {
		if (isSignValid(sign)) {
			ElmeTiaAPIInternal.logout(sign);
			KTLoginManager.setSyncSignOn(true);
			// The SNS token is stored as the user id of a new SNS account object. The registration
			// is passed false for its boolean option.
			KTSNSUser account = new KTSNSUser();
			account.setUserId(token);
			KTLoginManager.registerWithSns(snsType, account, userName, false, listener);
		}
	}

	public static void registerWithSNS(String sign, String snsType, String userName, KTAccountManager.KTLoginListener listener) {
		if (isSignValid(sign)) {
			ElmeTiaAPIInternal.logout(sign);
			KTLoginManager.setSyncSignOn(true);
			// Without a token, authorization goes through KTLoginManager's SNS flow instead.
			KTLoginManager.authorizeSnsRegister(snsType, userName, false, listener);
		}
	}

	public static void loginWithSNS(String sign, String snsType, String token, KTAccountManager.KTLoginListener listener) {
		if (isSignValid(sign)) {
			ElmeTiaAPIInternal.logout(sign);
			KTLoginManager.setSyncSignOn(true);
			KTLoginManager.loginWithSnsId(snsType, token, listener);
		}
	}

	public static void loginWithSNS(String sign, String snsType, KTAccountManager.KTLoginListener listener) {
		if (isSignValid(sign)) {
			ElmeTiaAPIInternal.logout(sign);
			KTLoginManager.setSyncSignOn(true);
			KTLoginManager.authorizeSnsLoginWithId(snsType, listener);
		}
	}

	/**
	 * Sends a sync sign-on with no credentials after logging out.
	 */
	public static void quickLogin(String sign) {
		if (isSignValid(sign)) {
			ElmeTiaAPIInternal.logout(sign);
			KTLoginManager.setSyncSignOn(true);
			KTLoginManager.sendSyncSignOn();
		}
	}

	public static void logout(String sign) {
		if (isSignValid(sign)) {
			KTLoginManager.logout();
		}
	}

	/**
	 * Returns null when the sign fails or when no user is logged in.
	 */
	public final static String currentAccountToken(String sign) {
		String userToken = null;
		if (isSignValid(sign)) {
			User loginUser = KTLoginManager.getLoginUser();
			if (loginUser != null) {
				userToken = loginUser.userToken;
			}
		}
		return userToken;
	}

	/**
	 * Only caches the nickname through KTLoginManager. Nothing is sent from here.
	 */
	public final static void presetNickname(String sign, String nickname) {
		if (isSignValid(sign)) {
			KTLoginManager.setCachedNickname(nickname);
		}
	}

	/**
	 * The listener is passed straight through. An invalid sign means it is never called.
	 */
	public final static void resetPassword(String sign, String email, final OnResetPasswordListener listener) {
		if (isSignValid(sign)) {
			KTLoginManager.resetPassword(email, listener);
		}
	}

	public static final void lastFriendLeaderboard(String sign, String leaderboardId, final int startIndex, final int count,
	        final KTLeaderboard.OnGetFriendsLeaderboardListener listener) {
		if (isSignValid(sign)) {
			com.elmetia.leaderboard.LeaderboardRequests.loadLastFriendsLeaderboard(leaderboardId, startIndex, count, listener);
		}
	}

	public static final void lastGameLeaderboard(String sign, String leaderboardId, int startIndex, final int count,
	        final KTLeaderboard.OnGetGameLeaderboardListener listener) {
		// Forwards directly to the leaderboard request without consulting isSignValid.
		com.elmetia.leaderboard.LeaderboardRequests.loadLastGameLeaderboard(leaderboardId, startIndex, count, listener);
	}

	/**
	 * 检查sign是否合法
	 */
	private static boolean isSignValid(String sign) {
		// A null or empty sign returns false without attempting verification.
		if (!TextUtils.isEmpty(sign)) {
			// Checks sign against the fixed text "elmetia" with the embedded Base64 public key,
			// using UTF-8.
			return RSA.verifySign("elmetia", sign,
			        "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBANBVHU11EZ+qjkDBXRoSp1xqRLMjS2KcPxlq+UXHXwmskGhs8s6cjlaYikAk9jcGZkMyJDSGweSx6/9JyKoV3GMCAwEAAQ=="
			        , "utf-8");
		}
		return false;
	}

	public static void setOnUserActionListener(String sign, Handler h) {
		if (isSignValid(sign)) {
			// Each accepted call registers another user-action observer.
			CommunityController.observeUserAction(h);
		}
	}

	public static void setOnFriendsChangedListener(String sign, final Handler nativeHandler) {
		if (isSignValid(sign)) {
			// Hands the handler to the friends-change notifier.
			com.elmetia.addfriends.FriendsChangeNotifier.setHandler(nativeHandler);
		}
	}

}
