/*
 * Renders a user row with avatar, gender icon, nickname, optional liked count, status text and a
 * checkbox, and turns taps into selection events. getView inflates or reuses a row, bindData
 * copies the User and the lock state into the widgets, and bindListeners attaches the click
 * handlers. The checked field holds the selection across view recycling. Selecting calls
 * notifyAction with code 0 and the item, deselecting with code 1, and an avatar tap with code 2
 * and the User. Once onEvent receives id 1 the row is locked: it shows a checked but disabled box
 * and the locked label, and taps no longer change the selection.
 */
package com.elmetia.cell;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.DefaultFeatureFlags;
import com.elmetia.core.ItemModel;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.forum.User;
import com.elmetia.image.ImageLoader;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.DefaultIconImage;
import com.elmetia.tools.ToolUtils;
import com.elmetia.widget.ButtonTouchListener;

public class CheckableUserItem extends ListItem {

	public User model;
	/**
	 * Selection is kept on the item rather than on the recycled CheckBox, so it survives when the
	 * row view is reused for another item.
	 */
	public boolean checked;
	/**
	 * Set only by onEvent with id 1 and never set back to true-to-false here in a way that
	 * unlocks; it drives the locked branches of bindData and bindListeners.
	 */
	private boolean locked;

	public CheckableUserItem(ViewActionListener listener, User m, boolean selected)
	{
		setListener(listener);
		
		model = m;
		
		ImageLoader.initialize();
		resource = new DefaultIconImage(this, ImageLoader.getIconCache());
		resource.setPlaceholderResId(DrawableIds.default_avatar);
		checked = selected;
		// An item created as selected reports code 0 at once, so the listener learns of
		// preselected users without waiting for a tap.
		if (selected) {

			notifyAction(0, this);

		}
	}
	
	@Override
	public ItemModel getModel() {
		
		return model;
	}

	static class CheckableUserHolder {
		ImageView avatar;
		ImageView genderIcon;
		TextView name;
		TextView likedCount;
		TextView status;
		CheckBox checkBox;
		View itemView;

	}

	@Override
	public View getView(View mView, boolean isScrolling)
	{
		CheckableUserHolder mHolder;
		if (mView == null) {
			Context mContext = ElmeTiaCore.getContext();
			mView = (View) LayoutInflater.from(mContext).inflate(LayoutIds.checkable_user_item, null);
			mHolder = createHolder(mView);
			mView.setTag(mHolder);
		} else {
			mHolder = (CheckableUserHolder) mView.getTag();
		}

		bindData(mHolder, isScrolling);
		
		// Listeners are rebound on every call because the handlers capture this item, and a
		// recycled view would otherwise still act for the item it was last bound to.
		bindListeners(mHolder);

		return mView;
	}

	private CheckableUserHolder createHolder(View mView) {
		CheckableUserHolder mHolder = new CheckableUserHolder();
		mHolder.avatar = (ImageView) mView.findViewById(ViewIds.user_avatar);
		mHolder.name = (TextView) mView.findViewById(ViewIds.user_name);
		mHolder.checkBox = (CheckBox) mView.findViewById(ViewIds.user_checkbox);
		mHolder.genderIcon = (ImageView) mView.findViewById(ViewIds.user_gender);
		mHolder.status = (TextView) mView.findViewById(ViewIds.user_status);
		TextView textview = (TextView) mView.findViewById(ViewIds.user_liked_count);
		// likedCount stays null when the flag is off, and bindData only touches it under the same
		// flag, so the flag must hold the same value at both points.
		if (DefaultFeatureFlags.showDetails) {
			mHolder.likedCount = textview;
		} else {
			textview.setVisibility(View.GONE);
		}
		mHolder.itemView = mView;
		

		return mHolder;
	}

	private void bindData(CheckableUserHolder viewHolder, boolean isScrolling) {

		// A locked item forces checked to false while drawing its box as checked and disabled, so
		// the field no longer reports a selection even though the row looks chosen.
		if(locked){
			checked=false;
			viewHolder.checkBox.setChecked(true);
			viewHolder.checkBox.setEnabled(false);
			viewHolder.checkBox.setClickable(false);
		}else{
			viewHolder.checkBox.setChecked(checked);
		}
		if (model != null && viewHolder != null) {
			// A null or empty URL falls back to the bundled avatar; otherwise a 60x60 variant is
			// requested, passing whether the list is idle.
			if (model.headUrl != null && !"".equals(model.headUrl)) {
				resource.loadImage(DefaultIconImage.buildSizedUrl(model.headUrl, 60, 60), viewHolder.avatar, !isScrolling);
			} else {
				viewHolder.avatar.setImageResource(DrawableIds.default_avatar);
			}
			// Gender 2 maps to the female icon and 1 to the male icon; any other value clears the
			// icon with resource id 0.
			if (model.gender == 2) {
				viewHolder.genderIcon.setImageResource(DrawableIds.icon_gender_female);
			} else if (model.gender == 1) {
				viewHolder.genderIcon.setImageResource(DrawableIds.icon_gender_male);
			} else {
				viewHolder.genderIcon.setImageResource(0);
			}
			viewHolder.name.setText(model.nickname);
			
			if (DefaultFeatureFlags.showDetails) {
				viewHolder.likedCount.setText(String.format(ToolUtils.formatPlaceholders(ElmeTiaCore.getContext().getString(StringIds.liked_count_format)),model.beLikedCount));

			}
			// A null text clears any label left over from an earlier binding of the recycled view.
			viewHolder.status.setText(locked? ElmeTiaCore.getContext().getString(StringIds.locked_label):null);
		}

	}

	private void bindListeners(final CheckableUserHolder viewHolder) {
		
		viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				CheckableUserItem.this.notifyAction(2, CheckableUserItem.this.model);
			}
		});
		
		// Locked rows drop both row handlers, so tapping the row does nothing; the avatar handler
		// above stays bound.
		if(locked){
			viewHolder.itemView.setOnClickListener(null);
			viewHolder.itemView.setOnTouchListener(null);
		}else{
			// The box is re-enabled because a recycled view may have been disabled by an earlier
			// locked binding.
			viewHolder.checkBox.setEnabled(true);
			viewHolder.checkBox.setClickable(true);
			locked =false;
			viewHolder.itemView.setOnTouchListener(new ButtonTouchListener());
			viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	
					if(locked)
						return;
					viewHolder.checkBox.setEnabled(true);
					viewHolder.checkBox.setClickable(true);
					// The row handler reads the widget, since tapping the row does not toggle the
					// box by itself; the widget was set from checked in bindData.
					boolean ischecked = viewHolder.checkBox.isChecked();
					if (ischecked) {
						viewHolder.checkBox.setChecked(false);
						CheckableUserItem.this.checked = false;
						CheckableUserItem.this.notifyAction(1, CheckableUserItem.this);
					} else {
						viewHolder.checkBox.setChecked(true);
						CheckableUserItem.this.checked = true;
						CheckableUserItem.this.notifyAction(0, CheckableUserItem.this);
					}
					
				}
			});
		}
		
		
		viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
	
				if (locked)
					return;
				viewHolder.checkBox.setEnabled(true);
				viewHolder.checkBox.setClickable(true);
				// A CheckBox toggles itself before its click listener runs, so the state before
				// the click is read from the checked field, and the widget is then set explicitly
				// to the new value.
				if (CheckableUserItem.this.checked) {
					viewHolder.checkBox.setChecked(false);
					CheckableUserItem.this.checked = false;
					CheckableUserItem.this.notifyAction(1, CheckableUserItem.this);
				} else {
					viewHolder.checkBox.setChecked(true);
					CheckableUserItem.this.checked = true;
					CheckableUserItem.this.notifyAction(0, CheckableUserItem.this);
				}
	
			}
		});
	}
	
	@Override
	public void onEvent(int id, int what, Object data) {
	
		// Only id 1 is handled; it locks the item, and the change appears on the next getView.
		switch (id) {
		case 1:
			locked=true;
			break;
		}
	}
	
	@Override
	public void release() {

		// bindData skips all model work once the reference is null.
		model=null;
		super.release();
	}
}
