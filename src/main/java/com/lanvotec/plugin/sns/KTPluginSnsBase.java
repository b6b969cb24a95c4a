/*
 * Declares the contract every social-network plugin fulfils: string keys for parameter maps and
 * plugin properties, icon size and region values, and the operations a plugin answers. Each
 * operation takes a Context, an untyped HashMap of parameters and an executor callback. authorize
 * and postStatus return false, and the two request methods do nothing, unless a subclass overrides
 * them; the rest are abstract. KTSNS reaches these operations through KTPluginExecutor using
 * action strings equal to the method names.
 */
package com.lanvotec.plugin.sns;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginExecutor;

import java.util.HashMap;

public abstract class KTPluginSnsBase extends KTPlugin {
	public static final String KEY_STATUSTITILE = "title";
	public static final String KEY_STATUSCONTENT = "content";
	public static final String KEY_STATUSIMAGE = "image";
	public static final String KEY_STATUSURL = "url";
	public static final String KEY_SIZE = "size";
	public static final String KEY_TARGET = "target";
	/**
	 * Holds the same string as PROP_IMAGEPATH_TYPE, so this parameter-map key and the property
	 * name are interchangeable.
	 */
	public static final String KEY_IMAGEPATH_TYPE = "image.path.type";

	/**
	 * SIZE_MEDIUM is what KTSNS.localizedIcon sends as the size when its caller passes null.
	 */
	public static final String SIZE_SMALL = "small";
	public static final String SIZE_MEDIUM = "medium";
	public static final String SIZE_LARGE = "large";
	public static final String SIZE_LOGIN = "size_login";

	// Properties
	public static final String PROP_REGION = "region";
	/**
	 * KTSNS.pluginsWithActionSupported reads this as a boolean property, defaulting to false, to
	 * drop channel plugins when asked.
	 */
	public static final String PROP_ISCHANNEL = "isChannel";

	public static final String PROP_IMAGE_TYPE = "image.type";
	public static final String PROP_IMAGEPATH_TYPE = "image.path.type";

	public static final String PROP_SNS_SDK_TYPE = "sns_sdk_type";

	public static final String PROP_FRIENDS_HINT_VISIBILITY = "friends_hint_visibility";
	public static final String VISIBLE = "visible";
	public static final String INVISIBLE = "invisible";

	// Region Enum
	public static final String REGION_CHINA = "China";
	public static final String REGION_INTERNATIONAL = "International";

	public boolean authorize(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		return false;
	}

	public abstract void clearAuthorization(Context context, HashMap params, KTPluginExecutor.Callback callback);

	public boolean postStatus(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		return false;
	}

	public void requestUserInfo(Context context, HashMap params, KTPluginExecutor.Callback callback) {
	}

	public void requestFriends(Context context, HashMap params, KTPluginExecutor.Callback callback) {
	}

	public abstract KTSNSAccount account(Context context, HashMap params, KTPluginExecutor.Callback callback);

	public abstract String localizedName(Context context, HashMap params, KTPluginExecutor.Callback callback);

	public abstract Drawable localizedIcon(Context context, HashMap params, KTPluginExecutor.Callback callback);

	public abstract String region(Context context, HashMap params, KTPluginExecutor.Callback callback);

	public abstract String[] shareableTargets(Context context, HashMap params, KTPluginExecutor.Callback callback);

	public abstract boolean checkAvailability(Context context, HashMap params, KTPluginExecutor.Callback callback);
}
