/*
 * Icon bitmap loader that passes every load request straight to BitmapLoader with its arguments
 * unchanged.
 */
package com.elmetia.tools;

import com.lanvotec.util.bitmap.ImageLoadListener;
import com.lanvotec.util.bitmap.BitmapLoader;

/**
 * Loader for icon bitmaps.
 */
public class IconsLoader extends BitmapLoader {

	public IconsLoader() {
	}

	@Override
	public void load(final String url, final int maxW, final int maxH, final ImageLoadListener handler)

	{
		super.load(url, maxW, maxH, handler);
	}
}
