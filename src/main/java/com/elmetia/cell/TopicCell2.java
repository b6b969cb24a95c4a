/*
 * Renders one forum topic row: the creator's nickname and avatar, the content text, a relative
 * creation time, a reply and like count line, a pinned badge and the first attached image. getView
 * reuses a recycled row only when its tag is a TopicHolder, otherwise inflates a new row and
 * builds the holder, then binds data and click handlers. Clicks reach the ViewActionListener
 * through notifyAction: code 0 with the creator for the avatar, 1 with the topic for the row, and
 * 2 with the first image URL for the thumbnail. The count format string is a static field shared
 * by all instances: each constructor loads it, release clears it, and bindData reloads it when it
 * is null.
 */
package com.elmetia.cell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.core.ItemModel;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.forum.Topic;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.DefaultIconImage;
import com.elmetia.tools.ToolUtils;
import com.elmetia.tools.Tools;
import com.elmetia.widget.ButtonTouchListener;
import com.elmetia.widget.NoClickStateImageView;

/**
 * Topic item cell.
 */
@SuppressLint("ResourceAsColor")
public class TopicCell2 extends ListItem {

	/**
	 * Keeps the views of one inflated row so a recycled row can be rebound without finding them
	 * again.
	 */
	static class TopicHolder {
		View rootView;
		ImageView avatarView;
		TextView titleText;
		TextView subtitleText;
		TextView countText;
		TextView timeText;
		TextView badgeText;
		ImageView[] thumbViews;
		ViewGroup imageContainer;
		LinearLayout footerLayout;
		ImageView firstThumb;
	}

	/** Data. */
	private Topic model;

	/** Avatar loader. */
	private DefaultIconImage avatarLoader;

	/** Thumb loader. */
	private DefaultIconImage thumbLoader;

	/** Count format. */
	private static String countFormat;

	/** Click listener. */
	private OnClickListener clickListener;

	/**
	 * Constructor.
	 * 
	 * @param model
	 *            Data
	 * @param listener
	 *            View action listener.
	 */
	public TopicCell2(ViewActionListener listener, Topic model) {
		setListener(listener);

		this.model = model;

		Context mContext = ElmeTiaCore.getContext();
		// The avatar and thumbnail loaders each get their own placeholder drawable.
		avatarLoader = new DefaultIconImage(this, ImageLoader.getIconCache());
		avatarLoader.setPlaceholderResId(DrawableIds.defaultAvatar);

		thumbLoader = new DefaultIconImage(this, ImageLoader.getIconCache());
		thumbLoader.setPlaceholderResId(DrawableIds.defaultImage);

		// Every new cell overwrites the shared static value.
		countFormat = mContext.getString(StringIds.topicCountFormat);
	}

	@Override
	public View getView(View mView, boolean isSlideing) {
		TopicHolder holder = null;

		// A new row is inflated when there is nothing to recycle or when the recycled view carries
		// another cell type's holder, which could not be cast to TopicHolder.
		if (mView == null || (mView.getTag() != null && !TopicHolder.class.equals(mView.getTag().getClass()))) {
			Context mContext = ElmeTiaCore.getContext();
			LayoutInflater inflater = LayoutInflater.from(mContext);
			// create root view
			mView = inflater.inflate(LayoutIds.topicItem, null);
			holder = createHolder(mView);
			mView.setTag(holder);
		} else {
			holder = (TopicHolder) mView.getTag();
		}

		bindData(holder, isSlideing);
		bindClicks(holder);
		return mView;
	}

	private TopicHolder createHolder(View view) {
		TopicHolder holder = new TopicHolder();
		holder.rootView = view;

		Context mContext = ElmeTiaCore.getContext();

		holder.avatarView = (ImageView) view.findViewById(ViewIds.topicAvatar);
		holder.titleText = (TextView) view.findViewById(ViewIds.topicTitle);
		holder.timeText = (TextView) view.findViewById(ViewIds.topicTime);
		
		holder.countText = (TextView) view.findViewById(ViewIds.topicCount);
		holder.badgeText = (TextView) view.findViewById(ViewIds.topicBadge);
		holder.subtitleText = (TextView) view.findViewById(ViewIds.topicSubtitle);

		holder.imageContainer = (ViewGroup) view.findViewById(ViewIds.topicImageContainer);
		holder.firstThumb = (ImageView) view.findViewById(ViewIds.topicFirstImage);
		holder.footerLayout = (LinearLayout) view.findViewById(ViewIds.topicFooter);

		// add image thumbnails
		final int wh = mContext.getResources().getDimensionPixelSize(DimenIds.thumbSize);
		// Five NoClickStateImageView thumbnails are added to imageContainer, all sized thumbSize
		// with thumbMargin on every side.
		holder.thumbViews = new ImageView[5];
		for (int i = 0; i < 5; i++) {
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(wh, wh);
			NoClickStateImageView imageview = new NoClickStateImageView(mContext);
			imageview.setBackgroundResource(DrawableIds.defaultImage);
			imageview.setScaleType(ScaleType.CENTER_CROP);
			final int padding = mContext.getResources().getDimensionPixelSize(DimenIds.thumbMargin);
			p.setMargins(padding, padding, padding, padding);
			imageview.setLayoutParams(p);
			holder.imageContainer.addView(imageview);
			holder.thumbViews[i] = imageview;
		}
		return holder;
	}

	@SuppressLint("ResourceAsColor")
	private void bindData(TopicHolder holder, boolean isSlideing) {
		if (model == null || holder == null)
			return;

		Context mContext = ElmeTiaCore.getContext();

		// topped
		if (!model.topped) {
			// Both branches set the badge visibility and the footer background, since a recycled
			// row may still show the other state.
			holder.badgeText.setVisibility(View.GONE);
			holder.footerLayout.setBackgroundDrawable(mContext.getResources().getDrawable(DrawableIds.topicBackground));
		} else {
			holder.badgeText.setVisibility(View.VISIBLE);
			holder.footerLayout.setBackgroundDrawable(mContext.getResources().getDrawable(DrawableIds.topicBackgroundTopped));
		}
		// A new touch listener is attached on every bind.
		holder.footerLayout.setOnTouchListener(new ButtonTouchListener());
		// relative time
		holder.timeText.setText(Tools.formatRelativeTime(mContext, model.createTime * 1000L) + "");

		// reply and like counts
		if (countFormat == null) {
			// This reload is needed because release on any TopicCell2 sets the shared static to
			// null.
			countFormat = mContext.getString(StringIds.topicCountFormat);
		}
		// formatPlaceholders is applied to the resource string before String.format fills it with
		// the reply count and then the like count, in that order; with 12 replies and 3 likes, 12
		// fills the first slot and 3 the second.
		holder.countText.setText(String.format(ToolUtils.formatPlaceholders(countFormat), model.replyCount, model.likeCount));

		// content
		holder.subtitleText.setText(model.content);

		// creator info
		if (model.creator != null) {
			holder.titleText.setText(model.creator.nickname);

			// A null or empty head URL falls back to the default avatar.
			if (!TextUtils.isEmpty(model.creator.headUrl)) {
				avatarLoader.loadImage(DefaultIconImage.buildSizedUrl(model.creator.headUrl, 60, 60), holder.avatarView, !isSlideing);
			} else {
				holder.avatarView.setImageResource(DrawableIds.defaultAvatar);
			}
		} else {
			// Without a creator the title is cleared and the default avatar shown, so a recycled
			// row keeps no earlier creator.
			holder.titleText.setText("");
			holder.avatarView.setImageResource(DrawableIds.defaultAvatar);
		}

		int thumbLen = model.images == null ? 0 : model.images.size();

		// The container of five extra thumbnails is hidden on every bind; firstThumb alone shows
		// an image.
		holder.imageContainer.setVisibility(View.GONE);

		if (thumbLen > 0) {
			holder.firstThumb.setVisibility(View.VISIBLE);
			// The handler reads model.images when clicked and sends the first image with action
			// code 2.
			holder.firstThumb.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					TopicCell2.this.notifyAction(2, model.images.get(0));
				}
			});
		} else {
			holder.firstThumb.setVisibility(View.GONE);
		}
		// image thumbnails
		if (thumbLen > 0) {
			if (model.images.get(0) != null && !"".equals(model.images.get(0))) {
				// The first image is requested at 120 by 120; a null or empty entry gets the
				// default image instead.
				thumbLoader.loadImage(DefaultIconImage.buildSizedUrl(model.images.get(0), 120, 120), holder.firstThumb, !isSlideing);
			} else {
				holder.firstThumb.setImageResource(DrawableIds.defaultImage);
			}
		}

		// For example, with 2 images, thumbViews 2 to 4 are set to gone; with 5 or more the loop
		// does not run.
		for (int i = thumbLen; i < 5; i++) {
			holder.thumbViews[i].setVisibility(View.GONE);
		}

	}

	private void bindClicks(final TopicHolder holder) {
		if (holder == null)
			return;

		// avatar click
		holder.avatarView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the creator as it is when clicked, which may be null.
				TopicCell2.this.notifyAction(0, model.creator);
			}
		});

		// root view click
		holder.rootView.setOnClickListener(getItemClickListener());
		holder.rootView.setOnTouchListener(new ButtonTouchListener());
	}

	@Override
	public ItemModel getModel() {
		return model;
	}

	private OnClickListener getItemClickListener() {
		// The row listener is made once per cell and reused; it reads model when clicked, so after
		// release it passes null.
		if (clickListener == null) {
			clickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					TopicCell2.this.notifyAction(1, model);
				}
			};
		}
		return clickListener;
	}

	@Override
	public void release() {
		// The shared static countFormat is cleared as well; bindData loads it again when needed.
		model = null;
		// Each loader is released and nulled under a null check, so a second release call skips
		// them.
		if (avatarLoader != null) {
			avatarLoader.release();
			avatarLoader = null;
		}

		if (thumbLoader != null) {
			thumbLoader.release();
			thumbLoader = null;
		}

		countFormat = null;
		super.release();
	}
}
