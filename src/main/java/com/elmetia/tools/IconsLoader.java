package com.elmetia.tools;

import com.lanvotec.util.bitmap.BitmapLoadListener;
import com.lanvotec.util.bitmap.BitmapLoader;

/**
 * Loader for icon bitmaps.
 */
public class IconsLoader extends BitmapLoader {

	/**
	 * Adds no behaviour of its own; the icon tasks in this package take this type.
	 */
	public IconsLoader() {
	}

	@Override
	public void loadBitmap(final String url, final int maxW, final int maxH, final BitmapLoadListener handler)

	{
		super.loadBitmap(url, maxW, maxH, handler);
	}
}
