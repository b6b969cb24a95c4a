/*
 * Renders one promotion entry in a list: a title, a description, an icon and up to five screenshot
 * thumbnails, each thumbnail loading through its own loader made in the constructor. getView
 * reuses a recycled row view when its tag is a PromotionHolder, otherwise inflates a new row and
 * builds the holder, then calls bindData to fill it and bindClicks to wire it. A tap on the icon
 * or the action button logs an analytics event carrying the row index and opens the download URL.
 * A tap on a thumbnail sends action code 1001 with that screenshot's URL to the listener. release
 * drops the data and frees the thumbnail loaders.
 */
package com.elmetia.cell;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.analytics.Analytics;
import com.elmetia.core.ItemModel;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.forum.AppDetail;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.DefaultIconImage;
import com.elmetia.tools.ToolUtils;
import com.elmetia.widget.ButtonTouchListener;

import java.util.HashMap;

/**
 * Promotion item cell.
 */
public class PromotionCell2 extends ListItem {
	/**
	 * Keeps the views of one inflated row so that a recycled row can be rebound without finding
	 * them again; thumbViews is filled with five entries by createHolder.
	 */
	static class PromotionHolder {
		View rootView;
		ImageView iconView;
		TextView titleText;
		TextView descText;
		ImageView actionView;
		LinearLayout thumbContainer;
		ImageView[] thumbViews;

	}

	/** Data. */
	private AppDetail promo;
	/** Index. */
	private int position;

	/** Thumb loader. */
	private DefaultIconImage[] thumbLoaders;

	/** Item click listeners. */
	private OnClickListener[] itemListeners;

	/**
	 * Constructor.
	 * 
	 * @param model
	 *            Data
	 * @param listener
	 *            ViewActionListener
	 * @param index
	 *            Index
	 */
	public PromotionCell2(AppDetail model, ViewActionListener listener, int index) {
		promo = model;
		this.position = index;

		setListener(listener);

		ImageLoader.initialize();
		// resource is an inherited field; bindData uses it to load the 60 by 60 icon.
		resource = new DefaultIconImage(this, ImageLoader.getIconCache());

		// thumbnails
		int len = model.screenshots == null ? 0 : model.screenshots.size();
		// There are five thumbnail slots, so at most five screenshots are shown.
		if (len > 5) {
			len = 5;
		}
		// One listener slot and one loader per shown screenshot, sized here; bindData and bindClicks
		// take their count from thumbLoaders.length, not from the current screenshots list.
		itemListeners = new OnClickListener[len];
		// For example, 7 screenshots give both arrays length 5, and a null list gives two empty
		// arrays, so bindData hides the thumbnail strip.
		thumbLoaders = new DefaultIconImage[len];
		for (int i = 0; i < len; i++) {
			ImageLoader.initialize();
			thumbLoaders[i] = new DefaultIconImage(this, ImageLoader.getIconCache());
		}
	}

	@Override
	public View getView(View mView, boolean isSlideing) {

		PromotionHolder holder = null;

		// A new row is inflated when there is nothing to recycle or when the recycled view's tag
		// belongs to another cell type, whose holder could not be cast to PromotionHolder. A view
		// with a null tag is reused and yields a null holder, which bindData and bindClicks then
		// skip.
		if (mView == null || (mView.getTag() != null && !PromotionHolder.class.equals(mView.getTag().getClass()))) {
			Context mContext = ElmeTiaCore.getContext();
			LayoutInflater inflater = LayoutInflater.from(mContext);

			mView = inflater.inflate(LayoutIds.promotionItem, null);
			holder = createHolder(mView);
			mView.setTag(holder);
		} else {
			holder = (PromotionHolder) mView.getTag();
		}

		bindData(holder, isSlideing);

		bindClicks(holder);

		return mView;
	}

	private PromotionHolder createHolder(View view) {
		PromotionHolder holder = new PromotionHolder();
		holder.rootView = view;

		Context mContext = ElmeTiaCore.getContext();

		holder.titleText = (TextView) view.findViewById(ViewIds.promotionTitle);
		holder.descText = (TextView) view.findViewById(ViewIds.promotionDescription);
		holder.actionView = (ImageView) view.findViewById(ViewIds.promotionAction);
		holder.iconView = (ImageView) view.findViewById(ViewIds.promotionIcon);
		holder.thumbContainer = (LinearLayout) view.findViewById(ViewIds.promotionThumbContainer);

		// add image thumbnails
		final int wh = mContext.getResources().getDimensionPixelSize(DimenIds.thumbSize);
		// Five thumbnail views are added whatever the data holds, so one recycled row can serve
		// any promotion; bindData hides the slots beyond the shown count.
		holder.thumbViews = new ImageView[5];
		for (int i = 0; i < 5; i++) {
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(wh, wh);
			ImageView img = new ImageView(mContext);
			img.setBackgroundResource(DrawableIds.defaultImage);
			img.setScaleType(ScaleType.CENTER_CROP);
			final int padding = mContext.getResources().getDimensionPixelSize(DimenIds.thumbMargin);
			p.setMargins(padding, padding, padding, padding);
			img.setLayoutParams(p);
			holder.thumbContainer.addView(img);
			holder.thumbViews[i] = img;
		}

		return holder;
	}

	private void bindData(PromotionHolder holder, boolean isSlideing) {
		if (promo == null || holder == null)
			return;

		holder.titleText.setText(promo.title);
		holder.descText.setText(promo.description);

		// icon
		if (promo.iconUrl != null && !"".equals(promo.iconUrl)) {
			// The third argument is true only while the list is not sliding.
			resource.loadImage(DefaultIconImage.buildSizedUrl(promo.iconUrl, 60, 60), holder.iconView, !isSlideing);
		} else {
			holder.iconView.setImageResource(DrawableIds.defaultGameIcon);
		}

		// thumbnails
		int len = thumbLoaders == null ? 0 : thumbLoaders.length;
		if (len > 0) {
			holder.thumbContainer.setVisibility(View.VISIBLE);
		} else {
			holder.thumbContainer.setVisibility(View.GONE);
		}
		// A screenshot entry that is null or empty starts no load, so that slot keeps whatever
		// image the recycled view already holds.
		for (int i = 0; i < len; i++) {
			holder.thumbViews[i].setVisibility(View.VISIBLE);
			if (promo.screenshots.get(i) != null && !"".equals(promo.screenshots.get(i))) {
				thumbLoaders[i].loadImage(DefaultIconImage.buildSizedUrl(promo.screenshots.get(i), 120, 120), holder.thumbViews[i], !isSlideing);
			}
		}
		// For example, with 3 shown screenshots, slots 0 to 2 are made visible and slots 3 and 4
		// are hidden.
		for (int i = len; i < 5; i++) {
			holder.thumbViews[i].setVisibility(View.GONE);
		}
	}

	private void bindClicks(PromotionHolder holder) {
		if (holder == null)
			return;
		// These two listeners are created anew on every bind, and both lead to openPromotion.
		holder.actionView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openPromotion();
			}
		});
		holder.iconView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openPromotion();
			}
		});

		holder.actionView.setOnTouchListener(new ButtonTouchListener());

		int len = thumbLoaders == null ? 0 : thumbLoaders.length;
		for (int i = 0; i < len; i++) {
			// Only the shown slots get a listener here; hidden slots keep any listener set on this
			// recycled row before.
			holder.thumbViews[i].setOnClickListener((getThumbClickListener(holder, i)));
		}

	}

	private OnClickListener getThumbClickListener(final PromotionHolder holder, final int index) {
		// Each slot's listener is made once and reused on later binds. It reads the screenshot
		// through promo when clicked, not when created.
		if (itemListeners[index] == null) {
			itemListeners[index] = new OnClickListener() {
				@Override
				public void onClick(View v) {
					PromotionCell2.this.notifyAction(1001, promo.screenshots.get(index));
				}
			};
		}
		return itemListeners[index];
	}

	/**
	 * Visits download url.
	 */
	public void openPromotion() {
		// Does nothing once release has cleared promo.
		if (promo != null) {
			HashMap<String, String> mapAt = new HashMap<String, String>();
			mapAt.put("download", "browser");
			// The index is logged as a decimal string, so a cell built with index 3 logs row "3".
			mapAt.put("row", position + "");
			Analytics.logEvent(ElmeTiaCore.getContext(), "elmetia_cross_promotion_topic", mapAt);
			ToolUtils.openUrl(promo.downloadUrl);
		}
	}

	@Override
	public ItemModel getModel() {
		return promo;
	}

	@Override
	public void release() {
		promo = null;

		// After this, bindData and bindClicks see a null array and treat the thumbnail count as
		// zero.
		if (thumbLoaders != null) {
			for (DefaultIconImage t : thumbLoaders) {
				t.release();
			}
			thumbLoaders = null;
		}

		super.release();
	}

}
