/*
 * Shows a user in a status list with an avatar, a nickname, a relative time and a new badge, and
 * reports a row tap to the listener as ACTION_CLICK with the user. Whether the badge shows depends
 * on the login state, on the isLoginUser flag given to the constructor, on
 * MessageStatusManager.hasNewMessage(16), and on comparing the user's last-like date with the
 * lastQueryTime passed in. The avatar loads through the inherited resource loader set up in the
 * constructor. getView inflates or reuses the row and rebinds the data and the cached listener
 * each time.
 */
package com.elmetia.cell;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.ItemModel;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.MessageStatusManager;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.forum.User;
import com.elmetia.image.ImageLoader;
import com.elmetia.login.KTLoginManager;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.DefaultIconImage;
import com.elmetia.tools.Tools;

public class UserStatusCell extends ListItem{
	
	private static final int ACTION_CLICK = 1;
	
	private User model;
	/**
	 * Set once from the constructor, and compared against model.lastLikeDate in bindData.
	 */
	private long lastQueryTime;
	/**
	 * The badge can show only when this is true and someone is logged in.
	 */
	private boolean isLoginUser;
	
	public UserStatusCell(User model,ViewActionListener listener,long lastQueryTime,boolean isLoginUser){
		this.lastQueryTime = lastQueryTime;
		this.isLoginUser = isLoginUser;
		this.setListener(listener);
		this.model = model;
		ImageLoader.initialize();
		// resource is inherited. It is not declared in this class.
		resource = new DefaultIconImage(this, ImageLoader.getIconCache());
		resource.setPlaceholderResId(DrawableIds.defaultAvatar);
	}
	
	@Override
	public ItemModel getModel() {
		return model;
	}
	
	static class UserStatusHolder{
		View itemView;
		ImageView newBadge;
		ImageView avatarView;
		TextView nameView;
		TextView countView;
	}
	
	@Override
	public View getView(View mView, boolean isScrolling) {
		UserStatusHolder holder;
		if(mView == null){
			final Context mContext = ElmeTiaCore.getContext();
			mView = LayoutInflater.from(mContext).inflate(LayoutIds.userStatusItem,null);
			holder = createHolder(mView);
			mView.setTag(holder);
		}else{
			holder = (UserStatusHolder) mView.getTag();
		}
		bindData(holder, isScrolling);
		bindListeners(holder);
		return mView;
	}
	
	private UserStatusHolder createHolder(View view){
		UserStatusHolder viewHolder = new UserStatusHolder();
		viewHolder.itemView = view;
		final Context mContext = ElmeTiaCore.getContext();
		viewHolder.newBadge = (ImageView) view.findViewById(ViewIds.userStatusNewBadge);
		viewHolder.avatarView = (ImageView) view.findViewById(ViewIds.userStatusAvatar);
		viewHolder.nameView = (TextView) view.findViewById(ViewIds.userStatusName);
		viewHolder.countView = (TextView) view.findViewById(ViewIds.userStatusTime);
		return viewHolder;
	}
	
	private void bindData(UserStatusHolder viewHolder,boolean isScrolling){
		if(model == null){
			return;
		}
		Context mContext = ElmeTiaCore.getContext();
		viewHolder.nameView.setText(model.nickname);
		// Outside this branch the badge is hidden, so a reused view does not keep
		// whatever it showed before.
		if(KTLoginManager.isLoggedIn() && isLoginUser){
			
			// When hasNewMessage(16) returns false, the badge is hidden whatever the dates are.
			if(MessageStatusManager.hasNewMessage(16)){
				// The badge shows only when lastLikeDate is strictly later than lastQueryTime. For
				// example, 1500 against 1000 shows it, and two equal values hide it.
				boolean isNewStatus = (model.lastLikeDate - lastQueryTime) > 0;
				viewHolder.newBadge.setVisibility(isNewStatus ? View.VISIBLE : View.GONE);
			}else{
				viewHolder.newBadge.setVisibility(View.GONE);
			}
		}else{
			viewHolder.newBadge.setVisibility(View.GONE);
		}
		// The time text uses lastLikeTime, while the badge check above uses lastLikeDate.
		viewHolder.countView.setText(Tools.formatRelativeTime(mContext, model.lastLikeTime)+"");
		if(!TextUtils.isEmpty(model.headUrl)){
			// Requests a 60 by 60 sized URL, and the last argument is false while the list
			// scrolls.
			resource.loadImage(DefaultIconImage.buildSizedUrl(model.headUrl, 60, 60), viewHolder.avatarView, !isScrolling);
		}else{
			viewHolder.avatarView.setImageResource(DrawableIds.defaultAvatar);
		}
	}
	
	private void bindListeners(UserStatusHolder viewHolder){
		// Only the root row view is clickable, and the cached listener reads model at click time.
		viewHolder.itemView.setOnClickListener(getClickListener());
	}
	
	private OnClickListener clickListener;
	
	private OnClickListener getClickListener(){
		if(clickListener == null){
			clickListener = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					notifyAction(ACTION_CLICK, model);
				}
			};
		}
		return clickListener;
	}
	
	@Override
	public void release(){
		// After this, bindData returns early and a click sends a null model.
		model = null;
		super.release();
	}
}
