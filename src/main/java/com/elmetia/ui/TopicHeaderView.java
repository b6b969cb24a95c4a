/*
 * Builds the header shown above a topic from a Topic model: creator name and avatar, relative
 * creation time, like count, text, image thumbnails, and edit, delete and share buttons. initViews
 * inflates the views, wires the clicks and fills in the owner-dependent parts once. updateView can
 * be run again later, and onEvent runs it again for event 1. Button and avatar taps go to the
 * ViewActionListener through notifyAction with codes 1001 to 1004. The large first image is
 * fetched only when reloadImages is called, then sized to its parent's width.
 */
package com.elmetia.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.core.ItemModel;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.forum.Topic;
import com.elmetia.image.ImageLoader;
import com.elmetia.login.KTLoginManager;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.DefaultIconImage;
import com.elmetia.tools.ToolUtils;
import com.elmetia.tools.Tools;
import com.lanvotec.util.bitmap.ImageLoadListener;

/**
 * Header for a topic. The view is built in the constructor and returned by getView(); getView(View, boolean)
 * and getModel return null.
 */
public class TopicHeaderView extends ListItem {
	private View headerView;
	private ImageView creatorAvatar;
	private TextView likeCountView;
	private TextView replyCountView, countView;
	private ImageView editButton;
	private ImageView deleteButton;
	private ImageView shareButton;
	private ViewGroup imageContainer;
	private ImageView[] imageViews;
	private ImageView firstImage;
	DefaultIconImage imageLoader;

	private Topic model;
	/**
	 * countFormat is static and every constructor overwrites it, so all instances share the most
	 * recently loaded string.
	 */
	private static String countFormat;

	public TopicHeaderView(Topic model, ViewActionListener listener) {
		this.model = model;
		setListener(listener);
		
		// ElmeTiaCore.getContext() must return an Activity, because bindHeader casts it to get a
		// LayoutInflater.
		Context mContext = ElmeTiaCore.getContext();
		countFormat = mContext.getString(StringIds.kt_topic_count_format);
		
		initViews();
	}

	/**
	 * The order matters: bindHeader creates the views that bindClickListeners and refreshView then
	 * use.
	 */
	private void initViews() {
		bindHeader();
		bindClickListeners();
		refreshView();
	}
	
	/**
	 * Only the first image URL is loaded here, requested at 320x480 through buildSizedUrl. A null
	 * bitmap leaves firstImage as it was.
	 */
	private void loadFirstImage(){
		int len = model.images.size();
		if (len > 0 && !TextUtils.isEmpty(model.images.get(0))) {
			ImageLoader.initialize();
			ImageLoader.getPictureCache().load(
					DefaultIconImage.buildSizedUrl(model.images.get(0), 320, 480),
					new ImageLoadListener() {
						public void onStart() {
						}

						public void onLoaded(Bitmap bitmap) {
							if (bitmap != null) {
								firstImage.setVisibility(View.VISIBLE);
								
								ViewGroup.LayoutParams lp = firstImage.getLayoutParams();
								
								View parent = (View) firstImage.getParent();
								int w = parent.getMeasuredWidth();
								// The height keeps the bitmap's aspect ratio at the parent's
								// measured width. A 720 px parent and a 400x600 bitmap give
								// 720*600/400 = 1080 px; integer division truncates. An unmeasured
								// parent has width 0, which gives height 0.
								lp.height = w * bitmap.getHeight() / bitmap.getWidth();
								firstImage.setLayoutParams(lp);
								
								firstImage.setImageBitmap(bitmap);
							}
						}
					});
		}
	}
	
	public void reloadImages() {
		loadFirstImage();
	}

	private void bindHeader() {
		Context mContext = ElmeTiaCore.getContext();
		
		LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
		// Inflating with a null parent means the root's XML layout params are not applied until
		// the view is added to a container.
		View headerView = inflater.inflate(LayoutIds.kt_topic_header, null);
		creatorAvatar = (ImageView) headerView.findViewById(ViewIds.kt_topic_creator_avatar);

		TextView creatorNameView = (TextView) headerView
				.findViewById(ViewIds.kt_topic_creator_name);
		creatorNameView.setText(model.creator.nickname);

		TextView createTime = (TextView) headerView.findViewById(ViewIds.kt_topic_create_time);
		createTime.setText("" + Tools.formatRelativeTime(mContext, model.createTimeMillis));
		countView = (TextView) headerView.findViewById(ViewIds.kt_topic_count);
		countView.setText(String.format(ToolUtils.formatPlaceholders(countFormat), model.likeCount));

		TextView content = (TextView) headerView.findViewById(ViewIds.kt_topic_content);
		content.setText(model.content);

		replyCountView = (TextView) headerView.findViewById(ViewIds.kt_topic_reply_count);
		likeCountView = (TextView) headerView.findViewById(ViewIds.kt_topic_like_count);
		editButton = (ImageView) headerView.findViewById(ViewIds.kt_topic_edit);
		deleteButton = (ImageView) headerView.findViewById(ViewIds.kt_topic_delete);
		shareButton = (ImageView) headerView.findViewById(ViewIds.kt_topic_share);

		imageContainer = (ViewGroup) headerView
				.findViewById(ViewIds.kt_topic_image_container);
		firstImage = (ImageView) headerView.findViewById(ViewIds.kt_topic_first_image);

		int whId = DimenIds.kt_topic_image_size;
		int wh = mContext.getResources().getDimensionPixelSize(whId);

		int len = model.images.size();
		// One thumbnail is made per image URL. Each is a wh x wh square with equal margins, and a
		// tap opens the image at the same index.
		imageViews = new ImageView[len];
		if (len > 0) {
			imageContainer.setVisibility(View.GONE);
		} else {
			imageContainer.setVisibility(View.GONE);
		}
		
		for (int i = 0; i < len; i++) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(wh, wh);

			ImageView imageview = new ImageView(mContext);
			imageview.setBackgroundResource(DrawableIds.kt_topic_image_background);

			imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
			int padding = mContext.getResources().getDimensionPixelSize(DimenIds.kt_topic_image_padding);
			lp.setMargins(padding, padding, padding, padding);

			imageview.setLayoutParams(lp);

			// index copies i into a final local so the anonymous listener can capture it.
			final int index = i;
			imageview.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					PageUtils.showImageData(null, null, model.images.get(index));
				}
			});
			imageContainer.addView(imageview);
			imageViews[i] = imageview;
		}

		if (len > 0) {
			firstImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					PageUtils.showImageData(null, null, model.images.get(0));
				}
			});
		}

		// The avatar view is wrapped in a DefaultIconImage backed by the icon cache, with
		// kt_default_avatar as its placeholder.
		ImageView creatorAvatar = this.creatorAvatar;
		ImageLoader.initialize();
		imageLoader = new DefaultIconImage(creatorAvatar, ImageLoader.getIconCache());
		imageLoader.setPlaceholderResId(DrawableIds.kt_default_avatar);

		this.headerView = headerView;
	}

	private void refreshView() {
		updateView(false);
	}

	/**
	 * Refreshes the parts that can change after construction. The topic counts as the user's own
	 * only when someone is logged in and their userId equals the creator's. In that case delete
	 * and the like count are shown and edit and the reply count are hidden; otherwise it is the
	 * reverse.
	 */
	public void updateView(boolean donnotUpdateImages) {
		countView.setText(String.format(ToolUtils.formatPlaceholders(countFormat), model.likeCount));
		
		boolean isMyTopic = KTLoginManager.isLoggedIn() && KTLoginManager.getLoginUser().userId.equals(model.creator.userId);
		if (isMyTopic) {
			editButton.setVisibility(View.GONE);
			replyCountView.setVisibility(View.GONE);
			deleteButton.setVisibility(View.VISIBLE);
			likeCountView.setVisibility(View.VISIBLE);
		} else {
			editButton.setVisibility(View.VISIBLE);
			replyCountView.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.GONE);
			likeCountView.setVisibility(View.GONE);
		}

		// When a head URL exists, the avatar is requested at 60x60; otherwise the default avatar
		// resource is set directly.
		if (!TextUtils.isEmpty(model.creator.headUrl)) {
			imageLoader.loadImage(DefaultIconImage.buildSizedUrl(model.creator.headUrl, 60, 60), creatorAvatar);
		} else {
			creatorAvatar.setImageResource(DrawableIds.kt_default_avatar);
		}
	}

	/**
	 * Edit sends 1002, delete sends 1001 and share sends 1003, each with the topic; the avatar
	 * sends 1004 with the creator.
	 */
	private void bindClickListeners() {
		editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				notifyAction(1002, model);
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				notifyAction(1001, model);
			}
		});

		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				notifyAction(1003, model);
			}
		});

		creatorAvatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				notifyAction(1004, model.creator);
			}
		});

	}

	@Override
	public View getView(View convertView, boolean isScrolling) {
		return null;
	}

	public View getView() {
		return headerView;
	}

	@Override
	public ItemModel getModel() {
		return null;
	}

	@Override
	public void onEvent(int event, int arg, Object obj) {
		// Only event 1 is handled; all other events are ignored.
		switch (event) {
		case 1:
			updateView(true);
			break;
		}
	}
}
