/*
 * Shows a nearby user as a list row with a circular avatar, a nickname and the count of likes
 * received. Tapping the avatar or the row sends action code 1 with the user to the listener. The
 * constructor makes a CircleIconImage loader on the shared icon cache with the default avatar as
 * placeholder, and getView inflates or reuses the row, binds data and attaches one cached
 * listener. release frees the loader and drops the model.
 */
package com.elmetia.cell;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.core.ItemModel;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.forum.User;
import com.elmetia.image.ImageLoader;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.CircleIconImage;
import com.elmetia.tools.DefaultIconImage;

public class NearbyUserCell extends ListItem{
	private User model;
	private CircleIconImage imageLoader;
	
	public NearbyUserCell(ViewActionListener listener,User model,int pos){
		this.setListener(listener);
		this.model = model;
		ImageLoader.initialize();
		imageLoader = new CircleIconImage(this, ImageLoader.getIconCache());
		imageLoader.setPlaceholderResId(DrawableIds.defaultAvatar);
	}
	
	@Override
	public ItemModel getModel() {
		return model;
	}
	
	static class NearbyUserHolder{
		View itemView;
		ImageView avatarView;
		TextView nameView;
		TextView countView;
	}
	
	@Override
	public View getView(View mView, boolean isScrolling) {
		NearbyUserHolder holder;
		if(mView == null){
			final Context mContext = ElmeTiaCore.getContext();
			mView = LayoutInflater.from(mContext).inflate(LayoutIds.nearbyUserItem, null);
			holder = createHolder(mView);
			mView.setTag(holder);
		}else{
			holder = (NearbyUserHolder) mView.getTag();
		}
		bindData(holder,isScrolling);
		bindListeners(holder);
		return mView;
	}
	
	private NearbyUserHolder createHolder(View view){
		NearbyUserHolder viewHolder = new NearbyUserHolder();
		// The root view is kept so that bindListeners can make the whole row clickable.
		viewHolder.itemView = view;
		final Context mContext = ElmeTiaCore.getContext();
		viewHolder.avatarView = (ImageView) view.findViewById(ViewIds.nearbyUserAvatar);
		viewHolder.nameView = (TextView) view.findViewById(ViewIds.nearbyUserName);
		viewHolder.countView = (TextView) view.findViewById(ViewIds.nearbyUserCount);
		return viewHolder;
	}
	
	private void bindData(NearbyUserHolder viewHolder,boolean isScrolling){
		if(model == null){
			return;
		}
		String city = model.city;
		if(city == null || "".equals(city)){
			city = " ";
		}
		viewHolder.countView.setText(model.beLikedCount+"");
		viewHolder.nameView.setText(model.nickname);
		if(!TextUtils.isEmpty(model.headUrl)){
			// Requests a 120 by 120 sized URL through the circle loader, and the last argument is
			// false while the list scrolls.
			imageLoader.loadImage(DefaultIconImage.buildSizedUrl(model.headUrl,120, 120), viewHolder.avatarView, !isScrolling);
		}else{
			// No avatar URL: show the default avatar as a circle with a white border
			final Context mContext = ElmeTiaCore.getContext();
			Drawable defaultdrawable = mContext.getResources().getDrawable(DrawableIds.defaultAvatar);
			// The cast expects the default avatar resource to be a bitmap drawable. A new bordered
			// circle bitmap, with border argument 2 in white, is built on every bind of a row that
			// has no avatar URL.
			Bitmap bm = ((BitmapDrawable)defaultdrawable).getBitmap();
			viewHolder.avatarView.setImageBitmap(BitmapUtil.createCircleBitmapWithBorder(bm, 2, Color.WHITE));
		}
	}
	
	private void bindListeners(NearbyUserHolder viewHolder){
		// One cached listener serves both the avatar and the whole row, so either tap sends action
		// 1 with the current model.
		OnClickListener listener = getClickListener();
		viewHolder.avatarView.setOnClickListener(listener);
		viewHolder.itemView.setOnClickListener(listener);
	}
	
	private OnClickListener clickListener;
	
	private OnClickListener getClickListener(){
		if(clickListener == null){
			clickListener = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					notifyAction(1, model);
				}
			};
		}
		return clickListener;
	}
	
	@Override
	public void release(){
		model = null;
		// The loader is released once and nulled, so a second release call skips it.
		if(imageLoader != null){
			imageLoader.release();
			imageLoader = null;
		}
		super.release();
	}
}
