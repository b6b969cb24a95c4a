/*
 * Holds process-wide static switches, most on by default, that other code reads directly.
 * applyFeatureFlags narrows five of them by the features LanvotecFeatureManager reports and passes
 * on dependencies: chat needs friends, and the community feature needs community. Because
 * DefaultFeatureFlags only inherits these statics, both names write the same fields, so a flag
 * cleared once stays cleared on later calls.
 */
package com.elmetia.core;

import com.elmetia.open.LanvotecFeatureManager;

public class FeatureFlags {

	public static boolean awardEnabled = true;

	public static boolean communityEnabled = true; 

	public static boolean crossPromotionEnabled = true; 
	
	public static boolean friendsEnabled = true;

	public static boolean screenshotEnabled = true;
	
	public static boolean noticeEnabled = true;
	
	public static boolean chatEnabled = true;
	
	public static boolean communityFeatureEnabled = true;
	
	public static boolean loginDisabled = false;

	public static boolean hideBackButton = false;

	public static boolean debugMode = false;

	public static boolean soundSwitchSupported = true;

	public static boolean effectOneFeature = true;

	public static boolean allEffectsFeature = true;

	public static boolean showDetails = true;

	public static boolean messageBoxEnabled = true;

	public static boolean targetModuleEnabled = false;

	public static void applyFeatureFlags() {
		DefaultFeatureFlags.friendsEnabled = FeatureFlags.friendsEnabled ? LanvotecFeatureManager.hasFeature(1L) : false;
		DefaultFeatureFlags.communityEnabled = FeatureFlags.communityEnabled ? LanvotecFeatureManager.hasFeature(32768L) : false;
		DefaultFeatureFlags.crossPromotionEnabled = FeatureFlags.crossPromotionEnabled ? LanvotecFeatureManager.hasFeature(2L) : false;
		DefaultFeatureFlags.chatEnabled = FeatureFlags.chatEnabled ? LanvotecFeatureManager.hasFeature(131072L) : false;
		DefaultFeatureFlags.screenshotEnabled = FeatureFlags.screenshotEnabled ? LanvotecFeatureManager.hasFeature(2048L) : false;
		// Chat is forced off whenever friends is off, even if the chat feature is present.
		if (!DefaultFeatureFlags.friendsEnabled) {
			DefaultFeatureFlags.chatEnabled = false;
		}
		if (!DefaultFeatureFlags.communityEnabled) {
			DefaultFeatureFlags.communityFeatureEnabled = false;
		}
	}
}
