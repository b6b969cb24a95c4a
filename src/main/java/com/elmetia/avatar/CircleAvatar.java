/*
 * Caches circle-cropped avatar bitmaps in one shared memory cache and loads missing ones through
 * one shared bitmap loader. getCache and getLoader create these lazily, and the loader is given
 * the same cache. getCircleAvatar only reads that cache, except for the built-in default avatar,
 * which it crops and stores on first use. loadCircleAvatar tries that lookup first, then
 * downloads, crops and stores the image under the same key so that later lookups find it. All four
 * methods synchronize on the class, so they run one at a time.
 */
package com.elmetia.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import com.lanvotec.util.bitmap.MemoryCache;
import com.lanvotec.util.bitmap.ImageLoadListener;
import com.lanvotec.util.bitmap.BitmapLoader;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.res.ids.DrawableIds;

/**
 * 圆形头像缓存
 */
public class CircleAvatar{

	/**
	 * Holds both the cropped results (url + "_circle") and the default avatar
	 * ("default_avatar_circle"); created only through getCache.
	 */
	private static MemoryCache cache;

	private static BitmapLoader imageLoader;

	public synchronized static MemoryCache getCache() {
		if (null == cache) {
			cache = new MemoryCache(10, 20);
		}
		return cache;
	}

	public synchronized static BitmapLoader getLoader() {
		if (null == imageLoader) {
			imageLoader = new BitmapLoader();
			imageLoader.setMemoryCache(getCache());
		}
		return imageLoader;
	}

	/**
	 * A null url means the default avatar, which is built from the drawable on a cache miss and
	 * then cached. A non-null url is only looked up: on a miss it returns the default when
	 * useDefaultAvatarIfFailed is true, otherwise null. The recursive call passes false, so it
	 * recurses at most once.
	 */
	public synchronized static Bitmap getCircleAvatar(Context context, String url, boolean useDefaultAvatarIfFailed) {
		if (url != null) {
			String key = url + "_circle";
			Bitmap img = getCache().get(key);
			if (null != img) {
				return img;
			} else if (useDefaultAvatarIfFailed) {
				return getCircleAvatar(context, null, false);
			}
		} else {
			String key = "default_avatar_circle";
			Bitmap img = getCache().get(key);
			if (null == img) {
				img = BitmapUtil.createCircleBitmap(((BitmapDrawable)context.getResources().getDrawable(DrawableIds.default_avatar)).getBitmap());
				getCache().put(key, img);
			}
			return img;
		}
		return null;
	}

	/**
	 * A null url gets the default avatar from the first lookup; an empty url skips loading and
	 * reports null. Otherwise the listener hears about the loader's start and then gets the
	 * cropped bitmap, or null if loading failed.
	 */
	public synchronized static void loadCircleAvatar(final Context context, final String url, final ImageLoadListener listener) {
		// 如果图片已存在
		Bitmap cirlceImg = getCircleAvatar(context, url, false);
		if (null != cirlceImg) {
			if (null != listener) {
				listener.onLoaded(cirlceImg);
			}
			return;
		}

		// 空url 直接调用失败方法
		if (TextUtils.isEmpty(url)) {
			if (null != listener) {
				listener.onLoaded(null);
			}
			return;
		}

		BitmapLoader imageLoader = getLoader();
		final String key = url;
		imageLoader.load(url, new ImageLoadListener() {
			@Override
			public void onStart() {
				if (null != listener) {
					listener.onStart();
				}
			}

			@Override
			public void onLoaded(final Bitmap bitmap) {
				if (null != bitmap) {
					String _key = key + "_circle";
					Bitmap newBitmap = BitmapUtil.createCircleBitmap(bitmap);
					// The field is non-null here because getLoader, called above, always goes
					// through getCache first; the key matches the one getCircleAvatar builds.
					cache.put(_key, newBitmap);
					if (null != listener) {
						listener.onLoaded(newBitmap);
					}
				} else {
					if (null != listener) {
						listener.onLoaded(bitmap);
					}
				}
			}
		});
	}

}
