/*
 * Acts as the static entry point of the SDK. init sets the shared context and, on a new thread,
 * loads settings, resources, plugins, region and language, then sets BaseInfo.flagSet and runs
 * onResume; a call made after that only swaps the context and resumes. onResume and onPause do
 * nothing until flagSet is true; resumes are throttled, then request location, post activity
 * notifications and report launch analytics. checkIntegration fills a table of per-plugin errors
 * that buildErrorReport formats. Work for the main thread goes through a Handler where message 0
 * recomputes availability, 1 starts location updates for a provider and 2 shows the redeem dialog.
 */
package com.elmetia.core;

import com.elmetia.res.ids.ArrayIds;
import com.elmetia.res.ids.StringIds;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;

import com.lanvotec.foundation.FoundationConfig;
import com.lanvotec.lang.LanguageConfig;
import com.lanvotec.net.ContextProvider;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.PluginCenter;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.Persistence;
import com.lanvotec.util.StringCodec;
import com.lanvotec.util.SysUtils;
import com.elmetia.analytics.Analytics;
import com.elmetia.chat.KTChatHelper;
import com.elmetia.core.page.EventTracker;
import com.elmetia.forum.BaseInfo;
import com.elmetia.game.GameSettings;
import com.elmetia.login.KTLoginManager;
import com.elmetia.addfriends.api.NearbyApi;
import com.elmetia.notice2.NoticeArrayStack;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.LanvotecAdapter;
import com.elmetia.open.LanvotecFeatureManager;
import com.elmetia.redeem.ui.RedeemDialogManager;
import com.elmetia.res.KTResources;
import com.elmetia.tools.SoundPlayer;
import com.elmetia.tools.ToolUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class ElmeTiaCore {

	/**
	 * Replaced only through setContext; CountryList and the ContextProvider installed in init read
	 * it through getContext.
	 */
	private static Context appContext;
	private static String appKey;
	/**
	 * Holds the StringCodec-encoded form, and stays null when init receives an empty secret.
	 */
	private static String appSecret;
	/**
	 * Keyed by each plugin's getName value and by the lock login type; stays null until
	 * checkIntegration runs.
	 */
	private static Hashtable<String, ArrayList<KTPluginError>> pluginErrors;

	/**
	 * gameOpenReported lets a first-launch report be skipped after any report; sdkInfoReported
	 * limits elmetia_sdk_info to one event per process.
	 */
	private static boolean gameOpenReported = false;
	private static boolean sdkInfoReported = false;

	/**
	 * Appended after the classes from the plugin_classes resource, so these are set up alongside
	 * them.
	 */
	private static final String[] analyticsPluginClasses = new String[] {
			"com.lanvotec.plugin.analytics.um4kt.KTPluginUMAnalytics",
	};

	/**
	 * Time in milliseconds of the last resume that passed the 500 ms throttle.
	 */
	private static long lastResumeTime = 0;

	static {
		// Registered once when the class loads. On an activity change with
		// CommunityController.flagReset set, the flag is cleared and ElmeTia.show() is called
		// again. A base info update recomputes availability on the main thread through message 0.
		Observer ob = new Observer() {
			public void update(Observable obs, Object data) {
				NotificationData nt = (NotificationData) data;
				if ("com.elmetia.notification.activity.changed".equals(nt.name)) {
					if (CommunityController.flagReset) {
						CommunityController.flagReset = false;
						ElmeTia.show();
					}
				} else if ("com.elmetia.notification.baseinfo.updated".equals(nt.name)) {
					ElmeTiaCore.getMainHandler().sendEmptyMessage(0);
				} else if ("com.elmetia.notification.network.response".equals(nt.name)) {
					int netID = nt.arg1;
					byte[] data1 = (byte[]) nt.payload;
				}
			}
		};
		NotificationCenter.addObserver(ob, "com.elmetia.notification.activity.changed");
		NotificationCenter.addObserver(ob, "com.elmetia.notification.baseinfo.updated");
		NotificationCenter.addObserver(ob, "com.elmetia.notification.network.response");
	}

	@SuppressLint("NewApi")
	public static final void init(Context context, String key, String secret) {
		// StrictMode logs violations only above SDK 8 and only in test mode.
		if (Build.VERSION.SDK_INT > 8) {
			if (RegionHelper.isTestMode(context)) {
				StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
						.detectAll().penaltyLog().build());
				StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
						.detectAll().penaltyLog().build());
			}
		}

		// flagSet becomes true only at the end of the setup thread, so this fast path applies once
		// that thread has finished.
		if (BaseInfo.flagSet) {
			setContext(context);
			onResume(context);
			return;
		}
		// Setup runs off the main thread; the work that needs the main thread is posted to a
		// main-looper Handler.
		new Thread() {
			public void run() {

				setContext(context);
				ContextProvider.setProvider(new ContextProvider.Provider() {
					public Context getContext() {
						return ElmeTiaCore.getContext();
					}
				});

				appKey = key;
				if (!TextUtils.isEmpty(secret)) {
					appSecret = StringCodec.encode(secret);
				}

				if (context != null) {

					GameSettings.load(context);

					KTResources.init(context);

					// Runs before restoreLoginUser and the saved-language lookup, so these read
					// storage after any clearing done here.
					saveLaunchConfig(context);

					SoundPlayer.init(context);

					FoundationConfig.init(context);

					LanvotecFeatureManager.fromConfig(context);

					CommunityController.getInstance();

					MessageStatusManager.start(context);

					// config plugins
					String[] pluginClasses = context.getResources().getStringArray(ArrayIds.plugin_classes);

					// Resource plugin classes come first, followed by the analytics classes.
					ArrayList<String> classes = new ArrayList<String>();

					if (pluginClasses != null) {
						int size = pluginClasses.length;
						for (int i = 0; i < size; i++) {
							classes.add(pluginClasses[i]);
						}
					}

					int size = analyticsPluginClasses.length;
					for (int i = 0; i < size; i++) {
						classes.add(analyticsPluginClasses[i]);
					}

					// The class list must be set before initialize, and checkIntegration looks
					// plugins up, so it must come after initialize.
					PluginCenter.setPluginClasses(classes);

					PluginCenter.initialize(context);

					checkIntegration(context);

					KTLoginManager.restoreLoginUser(context);

					KTLog.i("ElmeTiaSDKInfo", context.getString(StringIds.sdk_version_info)
							+ AppConstants.getVersionName(context));
					RegionHelper.loadRegion(context);
					int region = RegionHelper.getRegion();
					// Regions 3 and 4 log no build type.
					switch (region) {
					case 0:
						KTLog.i("ElmeTiaSDKInfo", context.getString(StringIds.build_type_default));
						break;
					case 1:
						KTLog.i("ElmeTiaSDKInfo", context.getString(StringIds.build_type_china));
						break;
					case 2:
						KTLog.i("ElmeTiaSDKInfo", context.getString(StringIds.build_type_global));
						break;
					}

					// for channel
					String channel = SysUtils.getChannelID(context,
							"ELMETIA_CHANNELID");
					// Falls back to "GP" when the ELMETIA_CHANNELID value is missing.
					if (channel == null) {
						channel = "GP";
					}
					KTLog.i("ElmeTiaSDKInfo", context.getString(StringIds.channel_info) + channel);
					// end for channel

					//save language
					String language = Persistence.loadString(context,
							"rms_community_type_ktinit_info",
							"rms_community_type_ktinit_info_language");
					// The default locale is stored only on the first run; later runs reuse the
					// stored value until saveLaunchConfig clears storage.
					if (language == null) {
						language = Locale.getDefault().toString();
						Persistence.saveStringLegacy(context,
								"rms_community_type_ktinit_info",
								"rms_community_type_ktinit_info_language", language);
					}
					ServerConfig.setLanguage(language);
					LanvotecAdapter.getIsPlatformUnity();

					int regionType = RegionHelper.getRegion();
					// Regions 1, 3 and 4 select language 0 and region 2 selects 1; region 0
					// selects 0 only when the default locale equals Locale.CHINA, otherwise 1. Any
					// other region leaves LanguageConfig unchanged.
					if (regionType == 3
							|| regionType == 1
							|| regionType == 4) {
						LanguageConfig.setLanguage(0);
					} else if (regionType == 2) {
						LanguageConfig.setLanguage(1);
					} else if (regionType == 0) {
						Locale locale = Locale.getDefault();
						if (Locale.CHINA.equals(locale)) {
							LanguageConfig.setLanguage(0);
						} else {
							LanguageConfig.setLanguage(1);
						}
					}

					if (GameSettings.isEnabled()) {
						LanguageConfig.configure(context, true);
					}

					CommunityController.setChannel(channel);

					Bundle bundle = new Bundle();
					bundle.putInt("event", 0);
				}

				// restore notice info
				if (DefaultFeatureFlags.noticeEnabled) {
					NoticeArrayStack na = NoticeArrayStack.getInstance();
					na.restore();
				}

				// chat module enabled?
				ArrayList<KTPlugin> chatPlugins = PluginCenter.getPluginsByCategory(
						context, "chat");
				// This writes the shared FeatureFlags field, so chat stays off for the rest of the
				// process whenever no chat plugin exists.
				if (chatPlugins == null || chatPlugins.isEmpty()) {
					DefaultFeatureFlags.chatEnabled = false;
				}

				if (DefaultFeatureFlags.chatEnabled) {
					KTChatHelper.init(context);
				}

				// Set last, so onPause and onResume ignore calls until setup is done; the onResume
				// that follows runs on this thread, and its main-thread work is posted through the
				// Handler.
				BaseInfo.flagSet = true;

				onResume(context);
			}
		}.start();
	}

	/**
	 * Compares region, region type, SDK version and test mode with the stored values, and clears
	 * all Persistence data when any differ. On a first run the stored defaults are -1, -1, null
	 * and false; equalsIgnoreCase(null) is false, so storage is cleared at that point. The new
	 * values are then written asynchronously.
	 */
	private static void saveLaunchConfig(Context context) {
		int buildType = RegionHelper.getRegion();
		int serviceType = RegionHelper.getRegionType();
		String sdkVersion = AppConstants.getVersionName(context);
		boolean apiIsTestMode = RegionHelper.isTestMode(context);
		SharedPreferences sp = Persistence.getPreferences(context);
		final String keyBuildType = "build_type";
		final String keyServiceType = "service_type";
		final String keySDKVersion = "sdk_version";
		final String keyAPIIsTestMode = "api_is_testmode";
		int oldBuildType = sp.getInt(keyBuildType, -1);
		int oldServiceType = sp.getInt(keyServiceType, -1);
		String oldSDKVersion = sp.getString(keySDKVersion, null);
		boolean oldAPIIsTestMode = sp.getBoolean(keyAPIIsTestMode, false);

		boolean needClear = buildType != oldBuildType
				|| serviceType != oldServiceType
				|| !sdkVersion.equalsIgnoreCase(oldSDKVersion)
				|| apiIsTestMode != oldAPIIsTestMode;

		if (needClear) {
			Persistence.clearAll(context);
			RegionHelper.getRegionType();

		}

		SharedPreferences.Editor editor = Persistence.getEditor(context);
		editor.putInt(keyBuildType, buildType);
		editor.putInt(keyServiceType, serviceType);
		editor.putString(keySDKVersion, sdkVersion);
		editor.putBoolean(keyAPIIsTestMode, apiIsTestMode);
		Persistence.commitAsync(editor);
	}

	public static final Context getContext() {
		return appContext;
	}

	/**
	 * Posts activity.changed only when a previous context exists and the new one is a different
	 * object; the very first set posts nothing.
	 */
	public static final void setContext(Context aContext) {

		boolean changed = (aContext != appContext);

		if (appContext != null && changed) {
			NotificationData nt = new NotificationData("com.elmetia.notification.activity.changed");
			NotificationCenter.postNotification(nt);
		}

		appContext = aContext;
	}

	public static final String getAppKey() {
		return appKey;
	}

	public static final String getAppSecret() {
		return appSecret;
	}

	/**
	 * The recommended array is read in pairs: an even index holds a plugin ID, and the next index
	 * holds the warning logged when that plugin is absent.
	 */
	private static void checkIntegration(Context context) {
		Resources res = context.getResources();

		String[] recommenedPlugins = res
				.getStringArray(ArrayIds.plugin_recommended);
		if (recommenedPlugins != null && recommenedPlugins.length > 0) {
			int size = recommenedPlugins.length;
			for (int i = 0; i < size; i += 2) {
				String recommendPluginID = recommenedPlugins[i];
				KTPlugin recommendPlugin = PluginCenter.getPlugin(recommendPluginID);
				if (recommendPlugin == null && recommenedPlugins[i + 1] != null) {
					KTLog.w("Lanvotec Integration Issue",
							recommenedPlugins[i + 1]);
				}

			}
		}

		HashMap<String, Object> requiredCreditInfo = new HashMap<String, Object>();
		res.getStringArray(ArrayIds.plugin_required);

		pluginErrors = new Hashtable<String, ArrayList<KTPluginError>>();
		Collection<KTPlugin> plugins = PluginCenter.getAllPlugins(context);

		// Each plugin is checked with the same empty requiredCreditInfo map, and only non-empty
		// error lists are kept.
		for (KTPlugin plugin : plugins) {

			String pluginName = plugin.getName(context);

			ArrayList<KTPluginError> errors = plugin.integrationError(context,
					requiredCreditInfo);

			if (errors != null && !errors.isEmpty()) {
				pluginErrors.put(pluginName, errors);
			}
		}

		String lockLoginType = SysUtils.getMetaData(context,
				"ELMETIA_LOCK_LOGINTYPE");
		// A lock login type turns off sync sign-on. When no plugin has that ID, error 10002 is
		// added to any list already stored under the ID.
		if (!TextUtils.isEmpty(lockLoginType)) {
			KTLoginManager.setSyncSignOn(false);
			KTPlugin plugin = PluginCenter.getPlugin(lockLoginType);
			if (plugin == null) {
				KTPluginError enterCreditError = new KTPluginError(
						10002,
						context.getString(StringIds.lock_login_error_title),
						String.format(ToolUtils.formatPlaceholders(context
								.getString(StringIds.lock_login_failure_reason)), lockLoginType),
						String.format(ToolUtils.formatPlaceholders(context
								.getString(StringIds.lock_login_recovery_suggestion)), lockLoginType, lockLoginType,
								lockLoginType), context);
				ArrayList<KTPluginError> errors = pluginErrors
						.get(lockLoginType);
				if (errors == null) {
					errors = new ArrayList<KTPluginError>();
				}
				errors.add(enterCreditError);
				pluginErrors.put(lockLoginType, errors);
			}
		}

		if (!pluginErrors.isEmpty()) {
			String errorDesp = buildErrorReport(context);
			KTLog.e("Lanvotec Integration Issue", errorDesp);
		}
	}

	public static final Hashtable<String, ArrayList<KTPluginError>> getPluginErrors() {
		return pluginErrors;
	}

	/**
	 * Returns null when no errors are recorded. Plugins follow Hashtable enumeration order, not
	 * insertion order. Each plugin gets a header with its localized name, or its ID when no such
	 * plugin exists, followed by its issues numbered from 1. The issues are appended back to back,
	 * so each "<" label directly follows the previous recovery suggestion.
	 */
	public static final String buildErrorReport(Context context) {
		if (pluginErrors == null || pluginErrors.isEmpty()) {
			return null;
		}

		Enumeration<String> enumeration = pluginErrors.keys();

		StringBuffer buf = new StringBuffer();

		while (enumeration.hasMoreElements()) {
			String pluginID = enumeration.nextElement();
			KTPlugin plugin = PluginCenter.getPlugin(pluginID);
			String pluginName = plugin == null ? pluginID : plugin
					.localizedName(context);
			String prefix = "----[" + pluginName
					+ context.getString(StringIds.integration_issue_suffix) + "]----";
			buf.append(prefix);
			buf.append("\n");

			ArrayList<KTPluginError> errors = pluginErrors.get(pluginID);
			int i = 1;
			for (KTPluginError e : errors) {
				String desp = "<"
						+ context.getString(StringIds.issue_label)
						+ (i)
						+ "> "
						+ e.description
						+ "\n\n"
						+ context.getString(StringIds.failure_reason_label)
						+ "\n"
						+ e.failureReason
						+ "\n\n"
						+ context.getString(StringIds.recovery_suggestion_label)
						+ "\n"
						+ e.recoverySuggestion;
				buf.append(desp);
				i++;
			}
			buf.append("\n----------------\n\n");
		}

		return buf.toString();
	}

	/**
	 * Ignored until init's setup thread has finished.
	 */
	public static final void onPause(Context activity) {
		if (!BaseInfo.flagSet) {
			return;
		}
		NotificationCenter
				.postNotification(new NotificationData("elmetia.notification.core.activity.pause"));
		KTLog.w("ElmeTiaCallStack", "onPause");
		CommunityController.openCommunity(activity);

		Analytics.endGame(activity);
		Analytics.logUsage(activity);
	}

	/**
	 * With appFirstLaunch true, nothing is logged once any game open was reported. onResume passes
	 * false, so every accepted resume logs elmetia_game_open. elmetia_sdk_info is logged once per
	 * process. Nothing is logged without an analytics game key.
	 */
	public static void reportLaunch(Context context, boolean appFirstLaunch) {
		if (appFirstLaunch && gameOpenReported) {
			return;
		}

		String gameKey = BaseInfo.analyticsGameKey;
		if (TextUtils.isEmpty(gameKey)) {
			return;
		}

		if (!TextUtils.isEmpty(gameKey)) {
			Analytics.start(context);
			Analytics.logEvent(context, "elmetia_game_open", null);
			if (!sdkInfoReported) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("version", AppConstants.getVersionName(context));
				params.put("game_engine", context.getString(StringIds.game_engine));
				params.put("sdk_type", "Social");
				params.put("region", RegionHelper.getRegionName());
				params.put("sns_sdk_type", getSnsSdkType(context));
				params.put("sns_features", getSnsFeatures(context));
				params.put("elmetia_features", getElmetiaFeatures());

				Analytics.logEvent(context, "elmetia_sdk_info", params);
				sdkInfoReported = true;
			}

			// This game_version event is logged on every call that gets past the checks above.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("sdk_version", AppConstants.getVersionName(context));
			params.put("game_version", SysUtils.getVersionName(context));
			Analytics.logEvent(context, "elmetia_game_version", params);

			gameOpenReported = true;
		}
	}

	/**
	 * The first plugin, in KTSNS order, whose sns_sdk_type is "Umeng" or "ShareSDK" decides the
	 * result; null plugins are skipped, and "Standard" is returned when none match.
	 */
	private static String getSnsSdkType(Context context) {
		ArrayList<KTPlugin> plugins = KTSNS.plugins(context);
		for (KTPlugin plugin : plugins) {
			if (plugin == null) {
				continue;
			}
			Object pluginSnsSdkType = plugin.property(context,
					"sns_sdk_type");
			if ("Umeng".equals(pluginSnsSdkType)) {
				return "Umeng";
			} else if ("ShareSDK".equals(pluginSnsSdkType)) {
				return "ShareSDK";
			}
		}
		return "Standard";
	}

	/**
	 * Collects the non-empty features of every plugin, keeping duplicates, sorts them with the
	 * default Collator and joins them with "|". Under an English collator, ["share", "invite"]
	 * becomes "invite|share", and no features give "".
	 */
	private static String getSnsFeatures(Context context) {
		ArrayList<String> list = new ArrayList<String>();
		ArrayList<KTPlugin> plugins = KTSNS.plugins(context);
		for (KTPlugin plugin : plugins) {
			if (plugin == null) {
				continue;
			}
			ArrayList<String> pluginSnsFeatures = plugin
					.getSnsFeatures(context);
			if (pluginSnsFeatures == null) {
				continue;
			}
			for (String snsFeature : pluginSnsFeatures) {
				if (!TextUtils.isEmpty(snsFeature)) {
					list.add(snsFeature);
				}
			}
		}

		final Collator instance = Collator.getInstance();
		Collections.sort(list, new Comparator() {
			@Override
			public int compare(Object arg0, Object arg1) {
				return instance.compare(arg0, arg1);
			}
		});
		StringBuffer result = new StringBuffer();
		int i = 0;
		int size = list.size();
		for (String snsFeature : list) {
			result.append(snsFeature);
			if (i != size - 1) {
				result.append("|");
			}
			i++;
		}
		return result.toString();
	}

	/**
	 * Adds each name whose feature mask hasFeature confirms, then sorts and joins the same way as
	 * getSnsFeatures; with only chat and friends present the result is "chat|friends".
	 */
	private static String getElmetiaFeatures() {
		ArrayList<String> list = new ArrayList<String>();
		if (LanvotecFeatureManager.hasFeature(131072L)) {
			list.add("chat");
		}
		if (LanvotecFeatureManager.hasFeature(32768L)) {
			list.add("community");
		}
		if (LanvotecFeatureManager.hasFeature(1L)) {
			list.add("friends");
		}
		if (LanvotecFeatureManager
				.hasFeature(2048L)) {
			list.add("screenshot");
		}
		if (LanvotecFeatureManager.hasFeature(4096L)) {
			list.add("album");
		}
		if (LanvotecFeatureManager
				.hasFeature(2L)) {
			list.add("cross_promotion");
		}
		if (LanvotecFeatureManager.hasFeature(65536L)) {
			list.add("modify_nickname");
		}

		final Collator instance = Collator.getInstance();
		Collections.sort(list, new Comparator() {
			@Override
			public int compare(Object arg0, Object arg1) {
				return instance.compare(arg0, arg1);
			}
		});
		StringBuffer result = new StringBuffer();
		int i = 0;
		int size = list.size();
		for (String feature : list) {
			result.append(feature);
			if (i != size - 1) {
				result.append("|");
			}
			i++;
		}
		return result.toString();
	}

	/**
	 * Analytics logging is enabled even when the call returns early because setup is unfinished.
	 */
	public static final void onResume(Context activity) {
		KTLog.w("ElmeTiaCallStack", "onResume");
		Analytics.setLogEnabled(true);
		if (!BaseInfo.flagSet) {
			return;
		}

		// ignore resume calls that follow each other too closely
		long current = System.currentTimeMillis();
		// Resumes at 1000 and 1300 ms mean the second one is dropped (300 < 500), and one at 1600
		// ms is accepted; dropped calls do not move lastResumeTime.
		if (current - lastResumeTime < 500) {
			return;
		}
		lastResumeTime = current;

		// The check uses object identity, so passing the current context again does not post
		// activity.changed.
		if (activity != null && getContext() != activity) {
			setContext(activity);
			KTLog.v("ElmeTiaCallStack", "Activity Changed,context="
					+ activity);
		}

		LocationHelper.init(activity);
		if (LocationHelper.isLocationEnabled()) {
			String provider = LocationHelper.getBestProvider();
			if (!TextUtils.isEmpty(provider)) {
				// Location updates must be requested on the main looper, so the provider is sent
				// as the obj of message 1.
				getMainHandler().sendMessage(
						getMainHandler().obtainMessage(1, provider));
			}
		} else {
			KTLog.w("KTCore", "Location is not opened");
		}

		KTLog.v("ElmeTiaCallStack", "onResume.execute");

		NotificationCenter
				.postNotification(new NotificationData("elmetia.notification.core.activity.resume"));

		// Passing false means elmetia_game_open is logged on every accepted resume.
		reportLaunch(activity, false);

		CommunityController.openCommunityAfterLoad(activity);
	}

	public static final void flushCaches() {
		EventTracker.flush();
	}

	public static final void resetSession() {
		// Message 2 shows the redeem dialog with argument 0 on the main thread.
		getMainHandler().sendMessage(getMainHandler().obtainMessage(2, null));
	}

	public static final void resumeDataQuery() {
		CommunityController.getInstance().showPendingNotices();
	}

	public static final void pauseDataQuery() {
		CommunityController.getInstance().applyPendingUpdate();
	}

	// 0: not notified yet, 1: last notified as available, 2: last notified as unavailable
	static int availabilityState = 0;
	private static ElmeTia.OnAvailabilityChangedListener availabilityListener;

	/**
	 * availabilityState is not reset here, so a replacement listener is called now only when
	 * availability differs from what the previous listener was last told.
	 */
	public static void setAvailabilityListener(
			ElmeTia.OnAvailabilityChangedListener listener) {
		availabilityListener = listener;
		notifyAvailability();
	}

	/**
	 * For example, a first call with enabled true calls the listener with true and sets state 1; a
	 * later true does nothing, and a later false calls it with false and sets state 2. With no
	 * listener the state stays unchanged.
	 */
	private static void notifyAvailability() {
		boolean enabled = BaseInfo.isEnabled();
		if (availabilityListener != null) {
			if (availabilityState == 0) {
				availabilityListener.onAvailabilityChanged(enabled);
				availabilityState = enabled ? 1 : 2;
			} else {
				boolean notifiedEnabled = availabilityState == 1 ? true : false;
				if (notifiedEnabled != enabled) {
					availabilityListener.onAvailabilityChanged(enabled);
					availabilityState = enabled ? 1 : 2;
				}
			}
		}
	}

	/**
	 * On the first non-null location it unregisters itself, so each request leads to at most one
	 * upload; a failed upload is only logged.
	 */
	private static LocationListener locationListener = new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				LocationHelper.removeLocationUpdates(locationListener);
				NearbyApi.uploadLocation(location.getLongitude(),
						location.getLatitude(), new KTNetRequestListener() {
							@Override
							public void onNetRequestComplete(
									KTNetRequest httpRequest, boolean succeed,
									Object responseData, Object data) {
								if (!succeed) {
									KTLog.w("KTCore",
											"uploadLocation failed");
								}
							}
						});
			}
		}
	};

	/**
	 * Each call creates a new main-looper Handler with the same callback, so messages are handled
	 * alike whichever instance sent them. The callback returns false, so the Handler's own
	 * handleMessage is also called.
	 */
	private static Handler getMainHandler() {
		return new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					notifyAvailability();
					break;
				case 1:
					LocationHelper.requestLocationUpdates(msg.obj
							.toString(), locationListener);
					break;
				case 2:
					RedeemDialogManager.showRedeemDialog(0);
					break;
				}
				return false;
			}
		});
	}

	/**
	 * When BaseInfo is already loaded, the listener is told of success at once with null request,
	 * response and data; otherwise CommunityController fetches the config.
	 */
	public static synchronized void fetchConfig(Context context,
			KTNetRequestListener listener) {
		if (BaseInfo.isLoaded()) {
			if (listener != null) {
				listener.onNetRequestComplete(null, true, null, null);
			}
			return;
		}
		CommunityController.fetchAppConfig(context, listener);
	}
}
