package com.elmetia.core;

/**
 * Build-time switches: ENABLED turns the interstitial notices on, ENABLE_SCREENSHOT the game
 * screenshot taken when the community opens.
 */
public final class BuildConfig_v1 {

	public static final boolean ENABLED = true;

	public static final boolean ENABLE_SCREENSHOT = true;
}
