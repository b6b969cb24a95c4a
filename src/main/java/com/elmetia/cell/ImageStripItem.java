/*
 * Displays one avatar for a UserProfile in a strip row. getView reuses a recycled view only when
 * its tag is this item's holder type, and bindData loads the head image or the default avatar. The
 * constructor also prepares one icon loader per authorized game, up to three, and release frees
 * them together with the model.
 */
package com.elmetia.cell;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elmetia.core.ItemModel;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.forum.UserProfile;
import com.elmetia.image.ImageLoader;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.DefaultIconImage;

public class ImageStripItem extends ListItem {

	protected UserProfile model;
	private DefaultIconImage[] imageLoaders;

	public ImageStripItem(UserProfile m) {

		model = m;

		ImageLoader.initialize();
		resource = new DefaultIconImage(this, ImageLoader.getIconCache());
		// A null game list counts as zero, and longer lists are capped: 5 games give 3 loaders, 2
		// games give 2.
		int cout = model.getAuthorizedGames() == null ? 0 : model.getAuthorizedGames().size();
		if (cout > 3) {
			cout = 3;
		}
		imageLoaders = new DefaultIconImage[cout];
		for (int i = 0; i < imageLoaders.length; i++) {
			ImageLoader.initialize();
			imageLoaders[i] = new DefaultIconImage(this, ImageLoader.getIconCache());
		}
		resource.setPlaceholderResId(DrawableIds.default_avatar);
	}

	@Override
	public ItemModel getModel() {

		// This item exposes no model.
		return null;
	}

	protected class ImageStripHolder {
		ImageView avatar;
	}

	@Override
	public View getView(View mView, boolean isScrolling) {
		ImageStripHolder mHolder;
		// The row is re-inflated when the recycled view carries a holder of another class, as when
		// rows of different item types share one pool of views.
		if (mView == null || (mView.getTag() != null && !ImageStripHolder.class.equals(mView.getTag().getClass()))) {
			Context mContext = ElmeTiaCore.getContext();
			mView = (View) LayoutInflater.from(mContext).inflate(LayoutIds.image_strip_item, null);
			RelativeLayout imageStripLayout = (RelativeLayout) mView.findViewById(ViewIds.strip_layout);
			// setPadding replaces all four sides, so left, top and bottom become zero and only the
			// right takes the dimension resource.
			imageStripLayout.setPadding(0, 0, mContext.getResources().getDimensionPixelSize(DimenIds.strip_padding_right), 0);
			mHolder = createHolder(mView);
			mView.setTag(mHolder);
		} else {
			mHolder = (ImageStripHolder) mView.getTag();
		}
		bindData(mHolder, isScrolling);
		return mView;
	}

	private ImageStripHolder createHolder(View mView) {
		ImageStripHolder mHolder = new ImageStripHolder();
		Context mContext = ElmeTiaCore.getContext();
		mHolder.avatar = (ImageView) mView.findViewById(ViewIds.strip_avatar);

		return mHolder;
	}

	private void bindData(ImageStripHolder viewHolder, boolean isScrolling) {
		if (model != null && viewHolder != null) {
			// A null or empty URL shows the bundled avatar; otherwise a 60x60 variant is
			// requested, passing whether the list is idle.
			if (model.getHeadUrl() != null && !"".equals(model.getHeadUrl())) {
				resource.loadImage(DefaultIconImage.buildSizedUrl(model.getHeadUrl(), 60, 60), viewHolder.avatar, !isScrolling);
			} else {
				viewHolder.avatar.setImageResource(DrawableIds.default_avatar);
			}

		}
	}

	@Override
	public void release() {
		model = null;
		// Each game loader is released before the array is dropped; the null check turns a second
		// release into a no-op for the array.
		if (imageLoaders != null) {
			for (DefaultIconImage t : imageLoaders) {
				t.release();
			}
			imageLoaders = null;
		}
		super.release();
	}
}
