/*
 * Image loader that shows loaded bitmaps unchanged in an ImageView. While loading it shows a
 * placeholder, which falls back to DrawableIds.defaultIcon when none is set. It can be built from
 * a bare ImageView or from a list item. A static helper appends a size suffix to an image URL and
 * swaps width and height in landscape.
 */
package com.elmetia.tools;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.imageload.AbstractImageLoader;
import com.elmetia.res.ids.DrawableIds;

/**
 * Default icon task implementation - it shows a default icon drawable when no image is set.
 *
 */
public class DefaultIconImage extends AbstractImageLoader {
	
	public DefaultIconImage(ImageView ui, IconsLoader iconLoader) {
		super(ui, iconLoader);
	}
	
	public DefaultIconImage(ListItem adapterItem, IconsLoader iconLoader) {
		super(adapterItem, iconLoader);
	}

	@Override
	protected void showLoadingState(View ui) {
		ImageView iv = (ImageView) ui;
		// getPlaceholderResId replaces non-positive ids with the default icon, so the else branch
		// runs only if that default id itself is not positive.
		if(getPlaceholderResId() > 0){
			Drawable defaultdrawable = ElmeTiaCore.getContext().getResources().getDrawable(getPlaceholderResId());
			iv.setImageDrawable(defaultdrawable);
		}else{
			iv.setImageDrawable(null);
		}
	}
	
	@Override
    protected int getPlaceholderResId() {
        // Writes the default into the field, so after the first call the placeholder stays fixed
        // for this loader.
        if(placeholderResId <= 0){
            placeholderResId = DrawableIds.defaultIcon;
        }
        return placeholderResId;
    }

	@Override
	protected void showBitmap(View ui, Bitmap bitmap) {
		((ImageView) ui).setImageBitmap(bitmap);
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

    /**
     * Appends "_WxH" to url, with the two values swapped in landscape; e.g. "a.jpg", maxWidth 100,
     * maxHeigh 200 gives "a.jpg_100x200" in portrait and "a.jpg_200x100" in landscape. A null or
     * empty url is returned unchanged.
     */
    public static final String buildSizedUrl(String url, int maxWidth, int maxHeigh) {
        if (!TextUtils.isEmpty(url)) {
            final Context context = ElmeTiaCore.getContext();
            final Configuration cfg = context.getResources().getConfiguration();
            boolean isLandscape = (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE);

            StringBuffer sb = new StringBuffer();
            sb.append('_');
            sb.append(isLandscape ? maxHeigh : maxWidth);
            sb.append('x');
            sb.append(isLandscape ? maxWidth : maxHeigh);
            return url + sb.toString();
        }else {
            return url;
        }
    }
}
