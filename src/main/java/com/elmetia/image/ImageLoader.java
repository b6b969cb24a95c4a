package com.elmetia.image;

import com.lanvotec.util.bitmap.MemoryCache;
import com.elmetia.tools.IconsLoader;

/**
 * The SDK's shared image loaders, created on first use: one for icons and avatars, one for the
 * larger pictures (feed photos, picture strips). Each writes into its own memory cache.
 */
public class ImageLoader {

	private static MemoryCache iconMemoryCache;
	private static IconsLoader iconCache;

	private static MemoryCache pictureMemoryCache;
	private static IconsLoader pictureCache;

	public static synchronized void initialize() {
		if (iconCache == null) {
			iconMemoryCache = new MemoryCache(32, 64);
			iconCache = new IconsLoader();
			iconCache.setMemoryCache(iconMemoryCache);
		}
		if (pictureCache == null) {
			pictureMemoryCache = new MemoryCache(8, 16);
			pictureCache = new IconsLoader();
			pictureCache.setMemoryCache(pictureMemoryCache);
		}
	}

	public static synchronized IconsLoader getIconCache() {
		initialize();
		return iconCache;
	}

	public static synchronized IconsLoader getPictureCache() {
		initialize();
		return pictureCache;
	}

	/**
	 * Empties both memory caches; new loaders are made on the next use.
	 */
	public static synchronized void clearCache() {
		// MemoryCache.clear leaves a cache unusable.
		if (iconMemoryCache != null) {
			iconMemoryCache.clear();
			iconMemoryCache = null;
			iconCache = null;
		}
		if (pictureMemoryCache != null) {
			pictureMemoryCache.clear();
			pictureMemoryCache = null;
			pictureCache = null;
		}
	}
}
