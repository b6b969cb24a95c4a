/*
 * Renders a nearby user with avatar, gender icon, nickname, friend marker, a distance line and a
 * checkbox for choosing users who are not yet friends. The checked field keeps the selection
 * across view recycling. A row tap toggles it and calls notifyAction with code 0 and the item on
 * select or code 1 on deselect, while an avatar tap sends code 2 with the NearbyUser. Rows with
 * isFriend 1 hide the checkbox and ignore row taps. After onEvent with id 1 the row is locked:
 * checked is reset, the box shows checked and disabled, the status shows the locked label and the
 * row handlers are removed.
 */
package com.elmetia.cell;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.ItemModel;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.forum.NearbyUser;
import com.elmetia.image.ImageLoader;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.DefaultIconImage;
import com.elmetia.tools.ToolUtils;
import com.elmetia.widget.ButtonTouchListener;

import java.text.DecimalFormat;

public class UserDistanceItem extends ListItem {

	public NearbyUser model;
	/**
	 * The selection is kept on the item, not on the recycled CheckBox, so it survives view reuse.
	 */
	public boolean checked;
	private boolean locked;

	public UserDistanceItem(ViewActionListener listener, NearbyUser m, boolean selected) {

		setListener(listener);
		model = m;

		ImageLoader.initialize();
		resource = new DefaultIconImage(this, ImageLoader.getIconCache());
		resource.setPlaceholderResId(DrawableIds.default_avatar);
		checked = selected;
		// A preselected item reports code 0 at once, so the listener knows it before any tap.
		if (selected) {
			notifyAction(0, this);
		}
	}

	@Override
	public ItemModel getModel() {

		return model;
	}

	static class UserDistanceHolder {
		ImageView avatar;
		ImageView genderIcon;
		TextView name;
		TextView distance;
		TextView status;
		CheckBox checkBox;
		View itemView;
	}

	@Override
	public View getView(View mView, boolean isScrolling) {
		UserDistanceHolder mHolder;
		if (mView == null) {
			Context mContext = ElmeTiaCore.getContext();
			mView = (View) LayoutInflater.from(mContext).inflate(LayoutIds.user_distance_item, null);
			mHolder = createHolder(mView);
			mView.setTag(mHolder);
		} else {
			mHolder = (UserDistanceHolder) mView.getTag();
		}
		bindData(mHolder, isScrolling);
		bindListeners(mHolder);
		return mView;
	}

	private UserDistanceHolder createHolder(View mView) {
		UserDistanceHolder mHolder = new UserDistanceHolder();
		mHolder.avatar = (ImageView) mView.findViewById(ViewIds.user_avatar);
		mHolder.name = (TextView) mView.findViewById(ViewIds.user_name);
		mHolder.checkBox = (CheckBox) mView.findViewById(ViewIds.user_checkbox);
		mHolder.genderIcon = (ImageView) mView.findViewById(ViewIds.user_gender);
		mHolder.status = (TextView) mView.findViewById(ViewIds.user_status);
		mHolder.distance = (TextView) mView.findViewById(ViewIds.user_distance);
		mHolder.itemView = mView;
		return mHolder;
	}

	private void bindData(UserDistanceHolder viewHolder, boolean isScrolling) {
		// A locked row resets checked to false but draws its box checked and disabled, so it looks
		// chosen while the field reports no selection.
		if (locked) {
			checked = false;
			viewHolder.checkBox.setChecked(true);
			viewHolder.checkBox.setEnabled(false);
		} else {
			viewHolder.checkBox.setChecked(checked);
			// The box is re-enabled because a recycled view may come from a locked row.
			viewHolder.checkBox.setEnabled(true);
		}
		viewHolder.checkBox.setVisibility(View.VISIBLE);
		// INVISIBLE keeps the box's space in the layout; visibility is reset to VISIBLE just above
		// so a recycled friend row does not hide the box for a non-friend.
		if (model.isFriend == 1) {// if already is friend,not allow select.
			viewHolder.checkBox.setVisibility(View.INVISIBLE);
		}
		if (model != null && viewHolder != null) {
			if (!TextUtils.isEmpty(model.headUrl)) {
				resource.loadImage(DefaultIconImage.buildSizedUrl(model.headUrl, 60, 60), viewHolder.avatar, !isScrolling);
			} else {
				viewHolder.avatar.setImageResource(DrawableIds.default_avatar);
			}
			// The icon starts as male and visible. Gender 2 switches it to female, 1 keeps male,
			// and any other value hides the icon while keeping its space.
			int genderIconRes = DrawableIds.icon_gender_male;
			viewHolder.genderIcon.setImageResource(genderIconRes);
			viewHolder.genderIcon.setVisibility(View.VISIBLE);
			if (model.gender == 2) {
				genderIconRes = DrawableIds.icon_gender_female;
				viewHolder.genderIcon.setImageResource(genderIconRes);
			} else if (model.gender == 1) {
				genderIconRes = DrawableIds.icon_gender_male;
				viewHolder.genderIcon.setImageResource(genderIconRes);
			} else {
				viewHolder.genderIcon.setVisibility(View.INVISIBLE);
			}
			// Only isFriend 0 shows the bare nickname; any other value appends the friend suffix
			// string.
			if (model.isFriend == 0)
				viewHolder.name.setText(model.nickname);
			else
				viewHolder.name.setText(model.nickname + ElmeTiaCore.getContext().getString(StringIds.friend_suffix));
			
			// Values below 1000 are labeled in meters, with anything below 1 shown as 1. Larger
			// values are divided by 1000 and shown in kilometers with at most one decimal.
			// Example: 0 gives 1 m, 350 gives 350 m, 1234 gives 1.234 and "#.#" prints 1.2 km, and
			// 2000 prints 2 because "#" drops a zero fraction.
			if (model.distance < 1l) {
				viewHolder.distance.setText(String.format(ToolUtils.formatPlaceholders(ElmeTiaCore.getContext().getString(StringIds.distance_format)),"1", ElmeTiaCore.getContext().getString(StringIds.unit_meter)));
			} else if (model.distance < 1000l) {
				viewHolder.distance.setText(String.format(ToolUtils.formatPlaceholders(ElmeTiaCore.getContext().getString(StringIds.distance_format)),model.distance+"", ElmeTiaCore.getContext().getString(StringIds.unit_meter)));
			} else {
				float distance = (float) (model.distance.longValue() / 1000.0);
	            DecimalFormat df = new DecimalFormat("#.#");
	            viewHolder.distance.setText(String.format(ToolUtils.formatPlaceholders(ElmeTiaCore.getContext().getString(StringIds.distance_format)),df.format(distance), ElmeTiaCore.getContext().getString(StringIds.unit_kilometer)));
			}
			// A null text clears a locked label left on the recycled view.
			viewHolder.status.setText(locked ? ElmeTiaCore.getContext().getString(StringIds.locked_label) : null);
		}
	}

	private void bindListeners(final UserDistanceHolder viewHolder) {
		viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				UserDistanceItem.this.notifyAction(2, UserDistanceItem.this.model);
			}
		});
		// Locked rows lose both row handlers, while the avatar handler above stays bound.
		if (locked) {
			viewHolder.itemView.setOnClickListener(null);
			viewHolder.itemView.setOnTouchListener(null);
		} else {
			locked = false;
			viewHolder.itemView.setOnTouchListener(new ButtonTouchListener());
			viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					// Friends are ignored here even though the handler is attached, matching their
					// hidden checkbox.
					if (locked || model.isFriend==1)
						return;
					viewHolder.checkBox.setEnabled(true);
					// The widget state matches checked, since bindData set it just before these
					// handlers were bound.
					boolean ischecked = viewHolder.checkBox.isChecked();
					if (ischecked) {
						viewHolder.checkBox.setChecked(false);
						UserDistanceItem.this.checked = false;
						UserDistanceItem.this.notifyAction(1, UserDistanceItem.this);
					} else {
						viewHolder.checkBox.setChecked(true);
						UserDistanceItem.this.checked = true;
						UserDistanceItem.this.notifyAction(0, UserDistanceItem.this);
					}
	
				}
			});
		}

	}

	@Override
	public void onEvent(int id, int what, Object data) {

		switch (id) {
		// Only id 1 is handled; it locks the item, and the change shows on the next getView.
		case 1:
			locked = true;
			break;
		}
	}

	@Override
	public void release() {
		// After this, bindData no longer loads the avatar or text, since its block needs a
		// non-null model.
		model = null;
		super.release();
	}
}
