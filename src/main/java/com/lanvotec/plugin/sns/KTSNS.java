/*
 * Offers static entry points over the plugins PluginCenter files under the "sns" category: listing
 * them, filtering them by region, supported action and channel flag, and forwarding calls to one
 * plugin by name. Forwarded calls go through KTPluginExecutor.execute with an action string,
 * optional parameters and an optional callback, and the returned Object is cast to the expected
 * type. The callback-taking operations first look the name up with PluginCenter.getPlugin and,
 * when it is unknown, report a plugin-not-found error through the callback instead of executing.
 */
package com.lanvotec.plugin.sns;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.PluginCenter;
import com.lanvotec.util.KTLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class KTSNS {
	public static final String ACTION_REQUEST_FRIENDS = "requestFriends";

	public final static ArrayList<KTPlugin> plugins(Context context) {
		return PluginCenter.getPluginsByCategory(context, "sns");
	}

	/**
	 * Returns null for a null or empty region, and returns the plugin list itself when that list
	 * is null or empty. Otherwise each plugin's region comes from running its "region" action, and
	 * the match is case-sensitive: "china" does not select a plugin answering "China", and a null
	 * answer never matches.
	 */
	public final static ArrayList<KTPlugin> pluginsWithRegion(Context context, String region) {
		if (TextUtils.isEmpty(region))
			return null;

		ArrayList<KTPlugin> snsPlugins = plugins(context);
		if (snsPlugins == null || snsPlugins.isEmpty())
			return snsPlugins;

		ArrayList<KTPlugin> region_sns_plugins = new ArrayList<KTPlugin>();
		for (KTPlugin plugin : snsPlugins) {
			String r = (String) KTPluginExecutor.execute(context, plugin.getName(context), "region", null, null);
			if (region.equals(r)) {
				region_sns_plugins.add(plugin);
			}
		}

		return region_sns_plugins;
	}

	/**
	 * Keeps plugins that support the action and, when specificRegion is non-empty, whose "region"
	 * property equals it ignoring case. For example, "china" selects a plugin whose property is
	 * "China", while a plugin lacking the property (null default) is dropped. A null or empty
	 * specificRegion keeps every plugin that supports the action.
	 */
	public final static ArrayList<KTPlugin> pluginsWithActionSupported(Context context, String action, String specificRegion) {
		if (TextUtils.isEmpty(action))
			return null;

		ArrayList<KTPlugin> snsPlugins = plugins(context);
		if (snsPlugins == null || snsPlugins.isEmpty())
			return snsPlugins;
		ArrayList<KTPlugin> region_sns_plugins = new ArrayList<KTPlugin>();
		for (KTPlugin plugin : snsPlugins) {
			if ((plugin.isActionSupported(context, action))
					&& (TextUtils.isEmpty(specificRegion) || (specificRegion.equalsIgnoreCase(plugin.stringProperty(context, "region", null))))) {
				region_sns_plugins.add(plugin);
			}
		}

		return region_sns_plugins;
	}

	/**
	 * Filters the same way as the three-argument overload; then, if removeChannelSNS is true, it
	 * also drops plugins whose isChannel property is true. A plugin without that property counts
	 * as false and is kept.
	 */
	public final static ArrayList<KTPlugin> pluginsWithActionSupported(Context context, String action, String specificRegion, boolean removeChannelSNS) {
		if (TextUtils.isEmpty(action))
			return null;

		ArrayList<KTPlugin> snsPlugins = plugins(context);
		if (snsPlugins == null || snsPlugins.isEmpty())
			return snsPlugins;
		ArrayList<KTPlugin> region_sns_plugins = new ArrayList<KTPlugin>();
		for (KTPlugin plugin : snsPlugins) {
			if ((plugin.isActionSupported(context, action))
					&& (TextUtils.isEmpty(specificRegion) || (specificRegion.equalsIgnoreCase(plugin.stringProperty(context, "region", null))))) {
				if (removeChannelSNS) {
					if (!plugin.booleanProperty(context, "isChannel", false)) {
						region_sns_plugins.add(plugin);
					}
				} else {
					region_sns_plugins.add(plugin);
				}
			}
		}

		return region_sns_plugins;
	}

	public final static void logoutAll(Context context) {
		ArrayList<KTPlugin> snsPlugins = plugins(context);
		Iterator it = snsPlugins.iterator();
		while (it.hasNext()) {
			KTPlugin plugin = (KTPlugin) it.next();
			// Runs clearAuthorization on every sns plugin with no parameters and no callback, so
			// completion and failures are not reported back.
			KTPluginExecutor.execute(context, plugin.getName(context), "clearAuthorization", null, null);
		}
	}

	public final static void authorize(Context context, String type, KTPluginExecutor.Callback callback) {
		KTPlugin plugin = PluginCenter.getPlugin(type);
		if (plugin != null) {
			KTPluginExecutor.execute(context, type, "authorize", null, callback);
		} else {
			callback.onExecutionFailure(KTPluginError.pluginNotFoundError(context));
		}
	}

	public final static void postStatus(Context context, String type, String target, String title, String content, Object image, String url,
			KTPluginExecutor.Callback callback) {
		KTPlugin plugin = PluginCenter.getPlugin(type);
		if (plugin != null) {
			HashMap<String, Object> params = new HashMap<String, Object>();

			// content is always put, even when null, whereas target, title and url are added only
			// when non-empty, and image only when non-null. For example, target "" with title "Hi"
			// yields a map holding only content and title.
			params.put("content", content);

			if (TextUtils.isEmpty(target) == false)
				params.put("target", target);
			if (image != null)
				params.put("image", image);

			if (TextUtils.isEmpty(title) == false)
				params.put("title", title);
			if (TextUtils.isEmpty(url) == false)
				params.put("url", url);

			KTPluginExecutor.execute(context, type, "postStatus", params, callback);
		} else {
			callback.onExecutionFailure(KTPluginError.pluginNotFoundError(context));
		}
	}

	public final static void requestUserInfo(Context context, String type, KTPluginExecutor.Callback callback) {
		KTPlugin plugin = PluginCenter.getPlugin(type);
		if (plugin != null) {
			KTPluginExecutor.execute(context, type, "requestUserInfo", null, callback);
		} else {
			callback.onExecutionFailure(KTPluginError.pluginNotFoundError(context));
		}
	}

	/**
	 * Returns null without executing anything when no plugin has this name.
	 */
	public final static KTSNSAccount account(Context context, String type) {
		KTPlugin plugin = PluginCenter.getPlugin(type);
		if (plugin != null) {
			return (KTSNSAccount) KTPluginExecutor.execute(context, type, "account", null, null);
		} else {
			return null;
		}
	}

	public final static void requestFriends(Context context, String type, KTPluginExecutor.Callback callback) {
		KTPlugin plugin = PluginCenter.getPlugin(type);
		if (plugin != null) {
			KTPluginExecutor.execute(context, type, "requestFriends", null, callback);
		} else {
			callback.onExecutionFailure(KTPluginError.pluginNotFoundError(context));
		}
	}

	/**
	 * Sends a null parameter map when target is null, otherwise a map holding only target; no
	 * plugin lookup precedes the call.
	 */
	public final static String localizedName(Context context, String name, String target) {
		HashMap<String, Object> params = null;
		if (target != null) {
			params = new HashMap<String, Object>();
			params.put("target", target);
		}

		return (String) KTPluginExecutor.execute(context, name, "localizedName", params, null);
	}

	public final static Drawable localizedIcon(Context context, String name, String size, String target) {
		HashMap<String, Object> params = new HashMap<String, Object>();

		if (size == null) {
			size = KTPluginSnsBase.SIZE_MEDIUM;
		}
		params.put("size", size);

		if (target != null) {
			params.put("target", target);
		}

		return (Drawable) KTPluginExecutor.execute(context, name, "localizedIcon", params, null);
	}

	public final static String[] shareableTargets(Context context, String name) {
		return (String[]) (String[]) KTPluginExecutor.execute(context, name, "shareableTargets", null, null);
	}

	/**
	 * Searches the sns plugins linearly, comparing each plugin's own name with type, rather than
	 * asking PluginCenter.getPlugin. The first match returns its property value directly, even if
	 * that value is null; the miss is logged only when no sns plugin carries the name.
	 */
	public final static Object getProperty(Context context, String type, String propertyName) {
		ArrayList<KTPlugin> plugins = plugins(context);
		if (plugins != null && !plugins.isEmpty()) {
			for (KTPlugin plugin : plugins) {
				if (plugin.getName(context).equals(type))
					return plugin.property(context, propertyName);
			}
		}
		KTLog.d("KTSNS", "[" + type + "]miss property:" + propertyName);
		return null;
	}

	public final static boolean isActionSupported(Context context, String pluginName, String action) {
		KTPlugin plugin = PluginCenter.getPlugin(pluginName);
		if (plugin != null) {
			return plugin.isActionSupported(context, action);
		}
		return false;
	}
}
