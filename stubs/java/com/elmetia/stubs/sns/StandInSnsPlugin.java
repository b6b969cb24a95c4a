/*
 * Stand-in for a sign-in (SNS) plugin (not a real social network): a KTPluginSnsBase of category "sns"
 * that PluginCenter loads by class name. authorize signs in as the account the test or the example gave
 * with signInAs, keeps its token through KTSNSUtils as a plugin does, and hands the KTSNSAccount to
 * the caller; requestUserInfo gives that account's profile. With no account given, authorize reports
 * the user cancelling (KTSNSError.USER_CANCEL). Every account authorize hands out is recorded in
 * AUTHORIZED. A share (postStatus) to its one target posts nothing: it is recorded in POSTED and succeeds.
 * requestFriends hands out the player's friends on this SNS as the test put them in FRIENDS.
 */
package com.elmetia.stubs.sns;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTPluginSnsBase;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSError;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.KTSNSUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StandInSnsPlugin extends KTPluginSnsBase {
	/** The plugin name: the SNS type the SDK stores and sends to user/account/login_by_sns. */
	public static final String NAME = "standin_sns";

	private static volatile String snsUserId;
	private static volatile String nickname;
	/** The SDK's default region (RegionHelper.NO_CHINA_REGION) lists "China" sign-in plugins. */
	private static volatile String region = REGION_CHINA;

	/** The sns user ids authorize has signed in, oldest first. */
	public static final List<String> AUTHORIZED = Collections.synchronizedList(new ArrayList<String>());
	/** The statuses postStatus was given (a share), oldest first. */
	public static final List<HashMap<Object, Object>> POSTED = Collections.synchronizedList(new ArrayList<HashMap<Object, Object>>());
	/** The signed-in player's friends on this SNS (sns user id to nickname), in order; the test fills it. */
	public static final Map<String, String> FRIENDS = Collections.synchronizedMap(new LinkedHashMap<String, String>());

	/** The account the next authorize signs in as; a null id makes authorize report a cancel. */
	public static void signInAs(String id, String name) {
		snsUserId = id;
		nickname = name;
	}

	/** REGION_CHINA or REGION_INTERNATIONAL: the plugin shows in the login grid of that region. */
	public static void setRegion(String r) {
		region = r;
	}

	@Override
	public void onCreate(Context context) {
	}

	@Override
	public String getName(Context context) {
		return NAME;
	}

	@Override
	public String getCategory(Context context) {
		return "sns";
	}

	@Override
	public int getPriority(Context context) {
		return 0;
	}

	@Override
	public String getVersion(Context context) {
		return "1.0";
	}

	@Override
	public Object property(Context context, String propertyName) {
		if (PROP_REGION.equals(propertyName)) {
			return region;
		}
		return null;
	}

	@Override
	public ArrayList<KTPluginError> integrationError(Context context, HashMap<String, Object> params) {
		return null;
	}

	@Override
	public String localizedName(Context context) {
		return "Stand-in sign-in";
	}

	@Override
	public boolean authorize(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		String id = snsUserId;
		if (id == null) {
			KTPluginExecutor.dispatchExecutionFailure(callback,
					new KTPluginError(KTSNSError.USER_CANCEL, "Sign-in cancelled", "", "", NAME));
			return true;
		}
		KTSNSAccount account = new KTSNSAccount();
		account.setSnsId(NAME);
		account.setUserId(id);
		account.setAccessToken(UUID.randomUUID().toString());
		account.setTokenExitTime(String.valueOf(System.currentTimeMillis() + 24L * 3600 * 1000));
		KTSNSUtils.saveAccount(context, account, NAME);
		AUTHORIZED.add(id);
		KTPluginExecutor.dispatchExecutionSuccess(callback, account);
		return true;
	}

	@Override
	public void clearAuthorization(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		KTSNSUtils.clearAuthorization(context, NAME);
		KTPluginExecutor.dispatchExecutionSuccess(callback, null);
	}

	@Override
	public KTSNSAccount account(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		return KTSNSUtils.loadAccount(context, NAME);
	}

	@Override
	public void requestUserInfo(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		KTSNSAccount account = KTSNSUtils.loadAccount(context, NAME);
		if (account == null) {
			KTPluginExecutor.dispatchExecutionFailure(callback,
					new KTPluginError(KTSNSError.SDK_ERROR, "Not signed in", "", "", NAME));
			return;
		}
		KTSNSUser user = account.toSNSUser();
		if (account.getUserId().equals(snsUserId)) {
			user.setNickname(nickname);
			user.setScreenName(nickname);
		}
		KTPluginExecutor.dispatchExecutionSuccess(callback, user);
	}

	@Override
	public String localizedName(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		return localizedName(context);
	}

	@Override
	public Drawable localizedIcon(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		// A solid square with a word, so the sign-in button reads as one.
		return new ColorDrawable(Color.rgb(0x15, 0x65, 0xc0)) {
			@Override
			public void draw(Canvas canvas) {
				super.draw(canvas);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setColor(Color.WHITE);
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setTextSize(getBounds().height() / 4f);
				canvas.drawText("Sign in", getBounds().exactCenterX(), getBounds().exactCenterY() + paint.getTextSize() / 3, paint);
			}
		};
	}

	@Override
	public String region(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		return region;
	}

	@Override
	public String[] shareableTargets(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		return new String[] {NAME};
	}

	/** Posts nothing anywhere: records the status params (content, image, url, ...) and reports success. */
	@Override
	public boolean postStatus(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		POSTED.add(new HashMap<Object, Object>(params));
		KTPluginExecutor.dispatchExecutionSuccess(callback, null);
		return true;
	}

	/** Hands the callback the player's SNS friends (KTSNSUser) from FRIENDS, as an ArrayList. */
	@Override
	public void requestFriends(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		ArrayList<KTSNSUser> friends = new ArrayList<KTSNSUser>();
		synchronized (FRIENDS) {
			for (Map.Entry<String, String> friend : FRIENDS.entrySet()) {
				KTSNSUser user = new KTSNSUser();
				user.setSnsType(NAME);
				user.setUserId(friend.getKey());
				user.setNickname(friend.getValue());
				user.setScreenName(friend.getValue());
				friends.add(user);
			}
		}
		KTPluginExecutor.dispatchExecutionSuccess(callback, friends);
	}

	@Override
	public boolean checkAvailability(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		return true;
	}
}
