/*
 * Holds a forum user's profile, account bindings and login details. fromJSON or parse fills it
 * from server JSON, and toJson writes it back; toString uses toJson too. mergeFrom folds a newer
 * User into this one, keeping old values where the new ones are empty or not positive. Every
 * non-null fromJSON ends by reading the per-user receive-new-status flag from shared preferences,
 * and saveNewStatus writes it under a key built from userId. For the logged-in user only,
 * getAvatar loads a 120x120 head image once and posts a notification when it arrives.
 */
package com.elmetia.forum;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.Persistence;
import com.lanvotec.util.bitmap.ImageLoadListener;
import com.elmetia.core.ItemModel;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.login.KTLoginManager;
import com.elmetia.image.ImageLoader;
import com.elmetia.open.KTUser;
import com.elmetia.tools.DefaultIconImage;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户对象，包含用户各类信息
 */
public class User implements ItemModel, JSONModel, Cloneable {
	/** 用户ID */
	public String userId;

	/** KT用户名 */
	public String nickname;

	/** 用户登录名 */
	public String username;

	/**
	 * fromJSON stores any value of 3 or more as 0.
	 */
	public int gender = 0;

	/** 与KT账户关联的邮箱地址 */
	public String email;

	public String headUrl;

	/** 用户所在的城市 */
	public String city;

	/** 用户回复数量 */
	public int replyCount;

	/** 用户发帖数量 */
	public int topicCount;

	/** 用户关注的话题数量 */
	public int topicFollowCount;

	/** 用户被点赞总数 */
	public int beLikedCount;

	/** 好友数量 */
	public int friendCount;

	/** 上次被赞时间 */
	public long lastLikeDate;
	/** lastLikeDate 的毫秒形式 */
	public long lastLikeTime;

	/** 账号绑定个数 */
	public int snsCount;

	/** 账号密码状态 */
	public int passwordStatus;

	/** 当前账号登录方式 */
	public String snsType = null;

	/** 已绑定的账号列表，key-value */
	public Hashtable<String, String> snsList = new Hashtable<String, String>();

	/** AuthToken */
	public String userToken;

	/** 游戏内的用户ID */
	public String loginUserId;

	/** 缓存的用户头像 */
	private Bitmap avatar;

	/**
	 * Set while an avatar request is in flight, so repeated getAvatar calls do not start a second
	 * load. The load callback clears it.
	 */
	private boolean avatarLoading;

	public boolean requireNickname;

	public String phoneNumber;

	public String phoneRegionCode;

	/**
	 * Only fromJSON sets this; toJson does not write it.
	 */
	public boolean newRegistered;

	public String platformLoginCode;

	public boolean chatActive;

	public String extraInfo;

	/** 是否接收新状态，默认接收 */
	public boolean receiveNewStatus = true;

	public User() {
		gender = 0;
	}

	/**
	 * json转化为model对象
	 */
	public static final User parse(JSONObject json) {
		User m = new User();
		m.fromJSON(json, null);
		return m;
	}

	public String toString() {
		return toJson().toString();
	}

	/**
	 * 创建与当前用户信息对应的json对象
	 * 
	 * @return 用户信息的json
	 */
	public JSONObject toJson() {
		// Friend count goes both to a top-level "count" and to "friends.count", and fromJSON reads
		// only the nested one. With org.json, putting a null string removes that key, so unset
		// strings are left out of the output. lastLikeTime, newRegistered and receiveNewStatus are
		// not written.
		JSONObject json = new JSONObject();
		try {
			json.put("user_token", userToken);
			json.put("user_id", userId);
			json.put("nickname", nickname);
			json.put("username", username);
			json.put("gender", gender);
			json.put("email", email);
			json.put("head_url", headUrl);
			json.put("city", city);
			json.put("reply_count", replyCount);
			json.put("topic_count", topicCount);
			json.put("topic_follow_count", topicFollowCount);
			json.put("be_liked_count", beLikedCount);
			json.put("password", passwordStatus);
			json.put("last_like_date", lastLikeDate);
			json.put("login_user_id", loginUserId);
			json.put("count", friendCount);
			JSONObject friends = new JSONObject();
			friends.put("count", friendCount);
			json.put("friends", friends);
			json.put("require_nickname", requireNickname ? 1 : 0);
			json.put("phone_number", phoneNumber);
			json.put("phone_regioncode", phoneRegionCode);
			json.put("platform_login_code", platformLoginCode);
			json.put("chat_active", chatActive ? 1 : 0);

			// sns list
			JSONObject sns_list = new JSONObject();
			Enumeration<String> keys = snsList.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				sns_list.put(key, snsList.get(key));
			}
			json.put("sns_list", sns_list);
			// sns type
			json.put("sns_type", snsType);
		} catch (JSONException e) {
			KTLog.e("UserModel", "toJson failed", e);
		}
		return json;
	}

	/**
	 * Returns a new list of the bound platform keys in Hashtable iteration order. An empty list
	 * means no bindings.
	 */
	public ArrayList<String> getSnsTypes() {
		Set<String> set = snsList.keySet();
		ArrayList<String> result = new ArrayList<String>();
		if (set != null) {
			Iterator<String> iterator = set.iterator();
			while (iterator.hasNext()) {
				result.add(iterator.next());
			}
		}
		return result;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	/**
	 * 复制此用户对象
	 * 
	 * @return 与此用户对象相同的拷贝
	 */
	public User copy() {
		try {
			// Object.clone is shallow, so the copy shares the same snsList Hashtable and avatar
			// Bitmap with this user. The class implements Cloneable, so this call does not throw
			// here.
			return (User) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 转化为KTUser对象
	 * 
	 * @return KTUser对象
	 */
	public KTUser toKTUser() {
		// Unlike RankedUser.toKTUser, no score or rank is set.
		KTUser user = new KTUser();
		user.setCity(city);
		user.setGender(gender);
		user.setHeaderUrl(headUrl);
		user.setNickname(nickname);
		user.setUserId(userId);
		user.setGameUserId(loginUserId);
		user.setNeedPresentNickname(requireNickname);
		return user;
	}

	@Override
	public String getId() {
		return userId;
	}

	public void loadNewStatus(Context context) {
		if (context != null) {
			SharedPreferences preferences = Persistence.getPreferences(context);
			// The key includes userId. With a null userId, the text "null" ends up in the key.
			String key = "receive_new_status" + userId;
			int s = preferences.getInt(key, 0);
			// The stored value is 1 for on and 2 for off. A missing key reads as 0, so only an
			// explicit 2 turns receiving off.
			receiveNewStatus = s != 2;
		}
	}

	public void saveNewStatus(Context context) {
		if (context != null) {
			String key = "receive_new_status" + userId;
			SharedPreferences.Editor editor = Persistence.getEditor(context);
			editor.putInt(key, receiveNewStatus ? 1 : 2);
			// The editor is handed to Persistence.commitAsync, so a loadNewStatus issued right
			// after may not see the new value yet.
			Persistence.commitAsync(editor);
		}
	}

	@Override
	public void fromJSON(JSONObject json, String raw) {
		if (json != null) {
			userId = json.optString("user_id");
			nickname = json.optString("nickname");
			username = json.optString("username");
			// 大于等于3的性别值视为0
			int sex = json.optInt("gender");
			// Negative values pass through unchanged; for example, 5 becomes 0 and -1 stays -1.
			gender = (sex < 3) ? sex : 0;

			email = json.optString("email");
			headUrl = json.optString("head_url");
			int value = json.optInt("require_nickname");
			requireNickname = value > 0;
			city = json.optString("city");
			replyCount = json.optInt("reply_count");
			topicCount = json.optInt("topic_count");
			topicFollowCount = json.optInt("topic_follow_count");
			beLikedCount = json.optInt("be_liked_count");
			lastLikeDate = json.optLong("last_like_date");
			lastLikeTime = lastLikeDate * 1000;
			userToken = json.optString("user_token");
			passwordStatus = json.optInt("password");
			loginUserId = json.optString("login_user_id");

			phoneNumber = json.optString("phone_number");
			phoneRegionCode = json.optString("phone_regioncode");

			newRegistered = json.optInt("new_registered") > 0;

			platformLoginCode = json.optString("platform_login_code");
			chatActive = json.optInt("chat_active") > 0;

			// friendCount keeps its old value when "friends" is absent.
			JSONObject friends = (JSONObject) json.opt("friends");
			if (friends != null) {
				friendCount = friends.optInt("count");
			}
			// Clearing first drops bindings missing from the new JSON. Entries with empty values
			// are skipped, so snsCount counts only non-empty bindings.
			snsList.clear();
			snsType = json.optString("sns_type");
			JSONObject sns_list = json.optJSONObject("sns_list");
			if (sns_list != null && sns_list.length() > 0) {
				Iterator<String> iterator = sns_list.keys();
				while (iterator.hasNext()) {
					String k = iterator.next();
					String v = sns_list.optString(k);
					if (!TextUtils.isEmpty(v)) {
						snsList.put(k, v);
					}
				}
			}
			snsCount = snsList.size();
			// Runs after userId is set, because the preference key depends on it.
			loadNewStatus(ElmeTiaCore.getContext());
		}
	}

	/**
	 * 是否是当前用户
	 */
	public boolean isCurrentUser() {
		if (KTLoginManager.isLoggedIn()) {
			// Compares against the logged-in user's userId; this returns false whenever no one is
			// logged in.
			return KTLoginManager.getLoginUser().userId.equals(this.userId);
		}
		return false;
	}

	/**
	 * 获取当前用户的头像，尚未缓存时会异步加载并返回null
	 * 
	 * @return 用户头像
	 */
	public Bitmap getAvatar() {
		// 目前获取头像不用戳头像，缓存了，因此只限于本人获得头像使用
		if (this.isCurrentUser()) {
			// The first call for the current user starts the load and returns null. Later calls
			// return the cached bitmap once it has arrived.
			if (avatar != null)
				return avatar;
			loadAvatar();
		}
		return null;
	}

	/**
	 * 合并用户信息，用于更新用户信息
	 * 
	 * @param user
	 *            用新用户信息来更新当前信息
	 */
	public void mergeFrom(User user) {
		if (user == null)
			return;
		// pickString keeps the old value when the new one is null or empty. pickInt keeps it when
		// the new one is 0 or negative, so a count cannot be merged down to 0: new replyCount 0
		// with old 5 stays 5.
		headUrl = pickString(user.headUrl, headUrl);
		nickname = pickString(user.nickname, nickname);
		beLikedCount = pickInt(user.beLikedCount, beLikedCount);
		topicCount = pickInt(user.topicCount, topicCount);
		city = pickString(user.city, city);
		replyCount = pickInt(user.replyCount, replyCount);
		email = pickString(user.email, email);
		friendCount = pickInt(user.friendCount, friendCount);
		gender = pickInt(user.gender, gender);
		passwordStatus = pickInt(user.passwordStatus, passwordStatus);
		snsCount = pickInt(user.snsCount, snsCount);
		username = pickString(user.username, username);
		topicFollowCount = pickInt(user.topicFollowCount, topicFollowCount);

		userId = pickString(user.userId, userId);

		// These four are copied unconditionally, even false or null. userToken, loginUserId, phone
		// fields and snsList are not touched by the merge.
		requireNickname = user.requireNickname;
		newRegistered = user.newRegistered;
		chatActive = user.chatActive;
		platformLoginCode = user.platformLoginCode;
	}

	private static String pickString(String a, String b) {
		return !TextUtils.isEmpty(a) ? a : b;
	}

	private static int pickInt(int a, int b) {
		return a > 0 ? a : b;
	}

	/**
	 * 清除已获取的头像
	 */
	public void clearAvatar() {
		avatar = null;
	}

	private synchronized void loadAvatar() {
		if (avatarLoading)
			return;
		if (TextUtils.isEmpty(headUrl))
			return;
		// If the callback delivers a null bitmap, the flag is cleared with no notification, so the
		// next getAvatar tries again.
		avatarLoading = true;
		ImageLoader.getIconCache().load(DefaultIconImage.buildSizedUrl(headUrl, 120, 120), new ImageLoadListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onLoaded(Bitmap bitmap) {
				if (bitmap != null) {
					avatar = bitmap;
					// Observers receive the new bitmap as the payload.
					NotificationData data = new NotificationData("elmetia.notification.account.useravatarchanged");
					data.payload = bitmap;
					// 用户头像改变
					NotificationCenter.postNotification(data);
				}
				avatarLoading = false;
			}
		});
	}

	/**
	 * 当前用户是否拥有密码
	 * 
	 * @return true, 拥有密码.<br>
	 *         false, 未拥有密码
	 */
	public boolean hasPassword() {
		// Any positive password status counts as having a password.
		return passwordStatus > 0;
	}

	/**
	 * 获取对应平台已绑定的账号id
	 * 
	 * @param snsType
	 *            平台类型
	 * @return 对应平台的id
	 */
	public String getSnsValue(String snsType) {
		if (snsList != null)
			return snsList.get(snsType);
		return null;
	}
}
