/*
 * Keeps an ordered list of TabItem objects and adds their views to a parent container; selectItem
 * leaves only the chosen item selected and then starts its route. layoutItems sizes the container
 * to the dialog and splits its length evenly among the item views, by width in portrait and by
 * height in landscape.
 */
package com.elmetia.core.page;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elmetia.core.ElmeTiaCore;
import com.elmetia.res.ids.DimenIds;

import java.util.ArrayList;

public class TabGroup {

	private ArrayList<TabItem> items = new ArrayList<TabItem>();
	private ViewGroup parentView;

	public void setParentView(ViewGroup container) {
		parentView = container;
	}

	/**
	 * Null and already-added items are ignored; an item added before setParentView is listed, but
	 * its view is not attached to the container.
	 */
	public synchronized void addItem(TabItem item) {
		if (item == null) {
			return;
		}

		if (items.contains(item)) {
			return;
		}

		item.container = this;
		items.add(item);

		if (parentView != null) {
			View view = item.peekView();

			parentView.addView(view);
		}
	}

	/**
	 * newSelected must not be null, since its route is started after the loop.
	 */
	public synchronized void selectItem(TabItem newSelected) {

		for (TabItem item : items) {

			item.setSelectedState(newSelected == item);
		}

		newSelected.performRoute();

	}

	public synchronized void selectItemByTag(int tag) {
		TabItem item = findItemByTag(tag);

		if (item != null) {
			selectItem(item);
		}
	}

	public void clearItems() {
		for (TabItem item : items) {
			item.release();
		}

		items.clear();
	}

	public TabItem findItemByTag(int tag) {
		if (items != null) {
			for (TabItem item : items) {
				if (item.getTag() == tag) {
					return item;
				}
			}
		}
		return null;
	}

	public void layoutItems(Context context) {
		Configuration config = ElmeTiaCore.getContext().getResources().getConfiguration();
		boolean isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;

		if (parentView != null) {
			ViewGroup.LayoutParams lp = parentView.getLayoutParams();
			if (isLandscape)
				lp.height = PageUtils.getDialogHeight();
			else
				lp.width = PageUtils.getDialogWidth();

			parentView.setLayoutParams(lp);
		}

		Resources res = context.getResources();
		// Example: a 720-pixel wide dialog with a tabMargin of 20 leaves 680 pixels, so three
		// items get 226 each and 2 pixels stay unused.
		final int wh = (isLandscape ? PageUtils.getDialogHeight() : PageUtils.getDialogWidth()) - 2
				* res.getDimensionPixelSize(DimenIds.tabMargin);
		final int nItems = items.size();
		if (nItems > 0) {
			int itemWH = wh / nItems;
			for (TabItem item : items) {
				View v = item.peekView();
				// The cast needs each item view to be already attached to a LinearLayout parent.
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
				if (isLandscape)
					lp.height = itemWH;
				else
					lp.width = itemWH;

				v.setLayoutParams(lp);
			}
		}
	}
}
