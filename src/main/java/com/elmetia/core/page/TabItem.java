/*
 * One tab: inflates its own view at construction, listens for clicks on it and asks its TabGroup
 * to select it. When the group changes selection, the item marks its view, calls onActivate on the
 * change to selected and resumes or pauses its PageController; release detaches all of these.
 */
package com.elmetia.core.page;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.elmetia.core.ElmeTiaCore;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ViewIds;

public class TabItem implements View.OnClickListener {

	TabGroup container;
	private int tag;
	private View itemView;
	boolean hasNewMessage;

	private int iconRes;
	private PageController router;

	public TabItem(final int imageRes, PageController router) {
		iconRes = imageRes;
		this.router = router;
		// Inflated eagerly, so peekView returns the view from construction until release.
		getView();
	}

	public void performRoute() {
		if (router != null) {
			router.startRoute();
		}
	}

	View getView() {
		if (itemView == null) {
			// ElmeTiaCore.getContext() must be an Activity here.
			itemView = ((Activity) ElmeTiaCore.getContext()).getLayoutInflater().inflate(LayoutIds.tabItemLayout, null);
			if (iconRes != 0) {
				((ImageView) itemView.findViewById(ViewIds.iconView)).setImageResource(iconRes);
			}
			itemView.setOnClickListener(this);
		}
		return itemView;
	}

	public void setHasNewMessage(final boolean isNew) {
		this.hasNewMessage = isNew;

		if (itemView != null) {
			itemView.findViewById(ViewIds.newMessageDot).setVisibility(isNew ? View.VISIBLE : View.GONE);
		}
	}

	View peekView() {
		return itemView;
	}

	public ImageView getIconView() {

		return itemView != null ? (ImageView) (itemView.findViewById(ViewIds.iconView)) : null;
	}

	public void release() {
		if (itemView != null) {
			itemView.setOnClickListener(null);
			itemView = null;
		}

		if (router != null) {
			router.cancel();
			router = null;
		}
		container = null;
	}

	@Override
	public void onClick(View view) {
		// Clicks on an already selected tab, or before the item joins a group, are ignored.
		if (view == itemView && !isSelected()) {
			if (container != null) {
				container.selectItem(this);
			}
		}
	}

	void setSelectedState(boolean selected) {
		// onActivate fires only on the change from unselected to selected, not when an already
		// selected tab is selected again.
		if (selected && (itemView == null || !itemView.isSelected())) {
			onActivate();
		}
		if (itemView != null) {
			itemView.setSelected(selected);
		}

		if (router != null) {
			if (selected) {
				router.resume();
			} else {
				router.pause();
			}
		}
	}

	protected void onActivate() {
	}

	public boolean isSelected() {
		// Reads the view's state, so it needs the view; after release itemView is null.
		return itemView.isSelected();
	}

	public void setTag(int tag) {
		this.tag = tag;
		if (itemView != null) {
			// The tag doubles as the view id.
			itemView.setId(this.tag);
		}
	}

	public int getTag() {
		return tag;
	}
}
