/*
 * Image loader for list rows that draws both the placeholder and each loaded bitmap as a circle
 * with a white border of width 2, using BitmapUtil. Every View it is given is cast to ImageView.
 */
package com.elmetia.tools;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.imageload.AbstractImageLoader;

/** A ListView icon loader that shows images as circles with a white border. */
public class CircleIconImage extends AbstractImageLoader {

	public CircleIconImage(ListItem adapterItem, IconsLoader iconLoader) {
		super( adapterItem, iconLoader);
	}

	@Override
	protected void showLoadingState(View ui) {
		ImageView iv = (ImageView) ui;
		// A placeholder id of 0 or less clears the image. The cast to BitmapDrawable requires the
		// placeholder resource to be a bitmap; any other drawable type throws ClassCastException.
		if (getPlaceholderResId() > 0) {
			Drawable defaultdrawable = ElmeTiaCore.getContext().getResources().getDrawable(getPlaceholderResId());
			BitmapDrawable bd = (BitmapDrawable) defaultdrawable;
			Bitmap bm = (bd).getBitmap();
			Bitmap bt = BitmapUtil.createCircleBitmapWithBorder(bm, 2, Color.WHITE);
			iv.setImageBitmap(bt);
		} else {
			iv.setImageDrawable(null);
		}
	}


	@Override
	protected void showBitmap(View ui, Bitmap bitmap) {
		ImageView iv = (ImageView) ui;
		// Each loaded bitmap is converted to the bordered circle before it is shown.
		Bitmap bt = BitmapUtil.createCircleBitmapWithBorder(bitmap, 2, Color.WHITE);
		if (getPlaceholderResId() > 0) {
		}
		iv.setImageBitmap(bt);
	}

	@Override
	protected int getPlaceholderResId() {
		// Returns the field unchanged, with no default, so a loader with no placeholder shows an
		// empty image while loading.
		return this.placeholderResId;
	}

	/**
	 * A plain ImageView looks the same whether or not the image is cached.
	 */
	@Override
	protected void showHasCacheState(View ui, boolean isCached) {
	}

	@Override
	protected ImageView getImageView(View ui) {
		return (ImageView) ui;
	}
}
