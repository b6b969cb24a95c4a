/*
 * Renders one forum reply as a feed row: author avatar, name, relative time, content, like count,
 * one photo thumbnail and controls that depend on whether the viewer wrote the reply. The
 * constructor builds two image loaders, one on the icon cache for avatars and one on the picture
 * cache for photos, and reads the like-count format into a static field shared by all instances.
 * getView inflates or reuses the row, then binds listeners before data. Taps reach the listener
 * through notifyAction with the ACTION_ codes, and onEvent redraws the row when an ACTION_REPLY
 * event arrives.
 */
package com.elmetia.cell;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ItemModel;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.forum.Reply;
import com.elmetia.forum.User;
import com.elmetia.image.ImageLoader;
import com.elmetia.login.KTLoginManager;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.DefaultIconImage;
import com.elmetia.tools.Tools;
import com.elmetia.tools.ToolUtils;
import com.elmetia.widget.NoClickStateImageView;

public class FeedItemCell extends ListItem{
	private Reply model;
	private DefaultIconImage avatarLoader;
	private DefaultIconImage photoLoader;
	/**
	 * Static, so every constructor call overwrites it with the same resource string and all rows
	 * read that one value.
	 */
	private static String countFormat;

	/**
	 * These codes are the first argument to notifyAction. onEvent reacts only to ACTION_REPLY.
	 */
	private static final int ACTION_REPLY = 1;
	private static final int ACTION_DELETE = 2;
	private static final int ACTION_PROFILE = 0;
	private static final int ACTION_USER = 3;
	private static final int ACTION_PHOTO = 4;
	
	public FeedItemCell(ViewActionListener listener,Reply model){
		this.setListener(listener);
		this.model = model;
		Context mContext = ElmeTiaCore.getContext();
		ImageLoader.initialize();
		avatarLoader = new DefaultIconImage(this, ImageLoader.getIconCache());
		avatarLoader.setPlaceholderResId(DrawableIds.defaultAvatar);
		countFormat = mContext.getString(StringIds.likeCountFormat);
		ImageLoader.initialize();
		photoLoader = new DefaultIconImage(this, ImageLoader.getPictureCache());
		photoLoader.setPlaceholderResId(DrawableIds.defaultPhoto);
	}
	
	@Override
	public View getView(View mView, boolean isScrolling) {
		FeedItemHolder holder;
		if (mView == null) {
			final Context mContext = ElmeTiaCore.getContext();
			mView = LayoutInflater.from(mContext).inflate(LayoutIds.feedItem, null);
			holder = createHolder(mView);
			mView.setTag(holder);
		}else{
			holder = (FeedItemHolder) mView.getTag();
		}
		// A reused view with no tag yields a null holder, and the row is then returned without
		// binding.
		if(holder!=null){
			bindListeners(holder);
			bindData(holder,isScrolling);
		}
		return mView;
	}
	
	static class FeedItemHolder{
		ImageView avatarView;
		TextView nameView;
		TextView dateView;
		TextView contentView;
		ViewGroup photoContainer;
		ImageView[] photoViews;
		ImageView firstPhotoView;
		ImageView deleteView;
		ImageView shareView;
		ImageView reportIcon;
		TextView editText;
		TextView countText;
		TextView reportText;
	}
	
	private FeedItemHolder createHolder(View view){
		FeedItemHolder holder = new FeedItemHolder();
		Context mContext = ElmeTiaCore.getContext();
		holder.avatarView = (ImageView) view.findViewById(ViewIds.feedAvatar);
		holder.nameView = (TextView) view.findViewById(ViewIds.feedName);
		holder.dateView = (TextView) view.findViewById(ViewIds.feedDate);
		holder.contentView = (TextView) view.findViewById(ViewIds.feedContent);
		holder.photoContainer = (ViewGroup) view.findViewById(ViewIds.feedPhotoContainer);
		holder.firstPhotoView = (ImageView) view.findViewById(ViewIds.feedFirstPhoto);
		holder.reportIcon = (ImageView) view.findViewById(ViewIds.feedReportIcon);
		holder.deleteView = (ImageView) view.findViewById(ViewIds.feedDeleteIcon);
		holder.shareView = (ImageView) view.findViewById(ViewIds.feedShareIcon);
		holder.reportText =(TextView) view.findViewById(ViewIds.feedReportText);
		holder.editText = (TextView) view.findViewById(ViewIds.feedEditText);
		holder.countText = (TextView) view.findViewById(ViewIds.feedCountText);
		// Thumbnail side length in pixels, used as both the width and the height of each extra
		// photo view.
		final int wh = mContext.getResources().getDimensionPixelSize(DimenIds.photoThumbSize);
		holder.photoViews = new ImageView[5];
		// Five image views are created per inflated row and added to photoContainer. This count
		// matches the upper bound of the hiding loop in bindData, so 0 to 4 are the only valid
		// indexes.
		for(int i = 0;i < 5;i++){
			LayoutParams lp = new LayoutParams(wh,wh);
			NoClickStateImageView imageview = new NoClickStateImageView(mContext);
			imageview.setBackgroundResource(DrawableIds.defaultPhoto);
			imageview.setScaleType(ScaleType.CENTER_CROP);
			final int padding = mContext.getResources().getDimensionPixelSize(DimenIds.photoMargin);
			lp.setMargins(padding, padding, padding, padding);
			imageview.setLayoutParams(lp);
			holder.photoContainer.addView(imageview);
			holder.photoViews[i] = imageview;
		}
		return holder;
	}
	
	private void bindData(FeedItemHolder holder, boolean isScrolling) {
		if (model == null) {
			return;
		}
		Context mContext = ElmeTiaCore.getContext();

		holder.nameView.setText(model.creator.nickname);
		holder.dateView.setText(Tools.formatRelativeTime(mContext, model.createTime) + "");
		// Appending an empty string turns the value into a String for setText, so a null content
		// shows as the text null.
		holder.contentView.setText(model.content + "");
		// The shared format goes through formatPlaceholders, and then String.format fills in
		// likeCount.
		holder.countText.setText(String.format(ToolUtils.formatPlaceholders(countFormat), model.likeCount));

		User curUser = KTLoginManager.getLoginUser();
		// isSelf is true only when someone is logged in and that user's id equals the creator's
		// id. equals is called on the logged-in user's id.
		boolean isSelf = curUser != null && curUser.userId.equals(model.creator.userId);

		// Both branches set all four views, so a recycled row never keeps the controls it showed
		// for a different author.
		if (isSelf) {
			holder.deleteView.setVisibility(View.VISIBLE);
			holder.editText.setVisibility(View.VISIBLE);
			holder.reportIcon.setVisibility(View.GONE);
			holder.reportText.setVisibility(View.GONE);
		} else {
			holder.reportIcon.setVisibility(View.VISIBLE);
			holder.reportText.setVisibility(View.VISIBLE);

			holder.deleteView.setVisibility(View.GONE);
			holder.editText.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(model.creator.headUrl)) {
			avatarLoader.loadImage(DefaultIconImage.buildSizedUrl(model.creator.headUrl, 60, 60), holder.avatarView, !isScrolling);
		} else {
			holder.avatarView.setImageResource(DrawableIds.defaultAvatar);
		}

		int len = model.images == null ? 0 : model.images.size();
		// The container of five extra views is hidden on every bind, so firstPhotoView is the only
		// place a photo can appear.
		holder.photoContainer.setVisibility(View.GONE);

		if (len > 0) {
			holder.firstPhotoView.setVisibility(View.VISIBLE);
			// A null or empty first URL shows the default photo instead of starting a load. Real
			// images are requested at 120 by 120.
			if (model.images.get(0) != null && !"".equals(model.images.get(0))) {
				photoLoader.loadImage(DefaultIconImage.buildSizedUrl(model.images.get(0), 120, 120), holder.firstPhotoView, !isScrolling);
			} else {
				holder.firstPhotoView.setImageResource(DrawableIds.defaultPhoto);
			}
		} else {
			holder.firstPhotoView.setVisibility(View.GONE);
		}
		// Hides the extra views from index len up to 4, and with five or more images the loop does
		// not run. Example: 2 images hide views 2, 3 and 4.
		for (int i = len; i < 5; i++) {
			holder.photoViews[i].setVisibility(View.GONE);
		}

	}
	
	
	/**
	 * Redraws this row through its adapter, if any, so a changed reply shows at once.
	 */
	private void performAction(){
		if(getListAdapter() != null){
			getListAdapter().refreshItem(getOrderId());
		}
	}
	
	/**
	 * As wired here, deleteView sends ACTION_REPLY, shareView sends ACTION_DELETE, reportIcon
	 * sends ACTION_PROFILE, avatarView sends ACTION_USER with the creator, and firstPhotoView
	 * sends ACTION_PHOTO.
	 */
	private void bindListeners(FeedItemHolder viewHolder){
		viewHolder.deleteView.setOnClickListener(getReplyListener());
		viewHolder.shareView.setOnClickListener(getDeleteListener());
		viewHolder.reportIcon.setOnClickListener(getProfileListener());
		viewHolder.avatarView.setOnClickListener(getUserListener());
		int len = model.images == null ? 0 : model.images.size();
		// With no images, no photo listener is attached here, and bindData hides firstPhotoView.
		if (len > 0) {
			viewHolder.firstPhotoView.setOnClickListener(getPhotoListener(viewHolder, 0));
		}
	}
	
	/**
	 * Each listener below is created on first use and then reused for every later bind. Each one
	 * reads model when clicked, so it follows the field's current value.
	 */
	private OnClickListener profileListener;
	
	private OnClickListener getProfileListener(){
		if(profileListener == null){
			profileListener = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					notifyAction(ACTION_PROFILE, model);
				}
			};
		}
		return profileListener;
	}
	
	private OnClickListener replyListener;
	
	private OnClickListener getReplyListener(){
		if(replyListener == null){
			replyListener = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					notifyAction(ACTION_REPLY, model);
				}
			};
		}
		return replyListener;
	}
	
	/**
	 * Assigns userListener itself. getUserListener then stores the same object again.
	 */
	private OnClickListener createUserListener(){
		if(userListener == null){
			userListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					notifyAction(ACTION_USER, model.creator);
				}
			};
		}
		return userListener;
	}
	
	private OnClickListener userListener;
	
	private OnClickListener getUserListener(){
		if(userListener == null){
			userListener = createUserListener();
		}
		return userListener;
	}
	
	private OnClickListener deleteListener;
	
	private OnClickListener getDeleteListener(){
		if(deleteListener == null){
			deleteListener = createDeleteListener();
		}
		return deleteListener;
	}
	
	private OnClickListener createDeleteListener(){
		return new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				notifyAction(ACTION_DELETE,model);
			}
		};
	}
	
	private OnClickListener photoListener;
	
	/**
	 * The listener is cached on the first call, so the index captured then is used for every later
	 * click. bindListeners only passes 0.
	 */
	private OnClickListener getPhotoListener(final FeedItemHolder holder,final int index){
		if(photoListener == null){
			photoListener = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					notifyAction(ACTION_PHOTO, model.images.get(index));
				}
			};
		}
		return photoListener;
	}
	

	@Override
	public ItemModel getModel() {
		return model;
	}
	
	@Override
	public void onEvent(int action,int requestId,Object response){
		switch (action) {
		case ACTION_REPLY:
			performAction();
			break;

		default:
			break;
		}
	}
	
	@Override
	public void release(){
		model = null;
		// Each loader is released and then nulled, so a second release call skips it. model is
		// cleared before the base release runs.
		if (avatarLoader != null) {
			avatarLoader.release();
			avatarLoader = null;
		}
		if (photoLoader != null) {
			photoLoader.release();
			photoLoader = null;
		}
		super.release();
	}

}
