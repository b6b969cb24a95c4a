/*
 * Static access point for the screenshot update flag and a stored screenshot directory path.
 */
package com.elmetia.core;

public class LanvotecInternal {
	private static final String TAG = "LanvotecInternal";
	private static String screenshotDir = null;

	/**
	 * 查看当前状态是否有更新
	 */
	public static boolean queryScreenshotState() {
		// Reads and clears the controller's update flag, so a repeated call returns false until
		// the flag is marked again.
		boolean b = CommunityController.consumeUpdateFlag();
		return b;
	}

	public static void setScreenshotDir(String dir) {
		screenshotDir = dir;
	}

	public static String getScreenshotDir() {
		return screenshotDir;
	}
}
