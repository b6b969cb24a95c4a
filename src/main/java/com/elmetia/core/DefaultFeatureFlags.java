package com.elmetia.core;

/**
 * Inherits the FeatureFlags fields (the same static fields) and adds the switches that have no
 * FeatureFlags counterpart.
 */
public class DefaultFeatureFlags extends FeatureFlags {

	public static boolean loginDisabled = false;

	public static boolean hideBackButton = false;

	public static boolean debugMode = false;

	public static boolean soundSwitchSupported = true;

	public static boolean effectOneFeature = true;

	public static boolean allEffectsFeature = true;

	public static boolean showDetails = true;

	public static boolean messageBoxEnabled = true;

	public static boolean targetModuleEnabled = false;
}
