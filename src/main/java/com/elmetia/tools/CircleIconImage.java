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
import com.elmetia.imageload.BaseIconTask;

/** A ListView icon loader that shows images as circles with a white border. */
public class CircleIconImage extends BaseIconTask {

	public CircleIconImage(ListItem adapterItem, IconsLoader iconLoader) {
		super( adapterItem, iconLoader);
	}

	/**
	 * The default drawable must be a BitmapDrawable for the cast below. It is drawn as a circle
	 * with a 2-pixel white border.
	 */
	@Override
	protected void showDefaultImage(View ui) {
		ImageView iv = (ImageView) ui;
		if (getDefaultImageId() > 0) {
			Drawable defaultdrawable = ElmeTiaCore.getContext().getResources().getDrawable(getDefaultImageId());
			BitmapDrawable bd = (BitmapDrawable) defaultdrawable;
			Bitmap bm = (bd).getBitmap();
			Bitmap bt = BitmapUtil.createCircleBitmapWithBorder(bm, 2, Color.WHITE);
			iv.setImageBitmap(bt);
		} else {
			iv.setImageDrawable(null);
		}
	}


	@Override
	protected void showImage(View ui, Bitmap bitmap) {
		ImageView iv = (ImageView) ui;
		// Every loaded bitmap gets the same circular crop and white border as the default image.
		Bitmap bt = BitmapUtil.createCircleBitmapWithBorder(bitmap, 2, Color.WHITE);
		if (getDefaultImageId() > 0) {
		}
		iv.setImageBitmap(bt);
	}

	/**
	 * There is no fallback id here, so with none set the default image is cleared.
	 */
	@Override
	protected int getDefaultImageId() {
		return this.defaultImageId;
	}
}
