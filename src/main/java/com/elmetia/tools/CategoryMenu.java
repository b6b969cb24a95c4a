/*
 * Shows a dropdown menu with an "all topics" entry followed by every category in
 * BaseInfo.topicCategories, and passes the chosen id and name to a CategoryListener. Only one menu
 * is kept at a time, in the static currentDialog, and each new call dismisses the previous menu
 * before building its own. The click and dismiss callbacks both reset the arrow image inside the
 * anchor view. The dismiss callback then calls dismissMenu to clear the shared reference.
 */
package com.elmetia.tools;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.elmetia.forum.BaseInfo;
import com.elmetia.forum.BaseInfo.TopicCategory;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.widget.menu.MenuAdapter2;
import com.elmetia.widget.menu.MenuConfig;
import com.elmetia.widget.menu.MenuDialog;
import com.elmetia.widget.menu.MenuItemImpl;

import java.util.ArrayList;

public class CategoryMenu {
	/**
	 * The menu now on screen, or null; every call shares it, so a second call replaces the first.
	 */
	private static MenuDialog currentDialog;
	public interface CategoryListener {
		public void onCategorySelected(int categoryId, String categoryName);
	}
	/**
	 * Does nothing when listener is null. hasCloseAni and pathOnly are not read; selection is a
	 * category id that is turned into a list position below.
	 */
	public static void showCategoryMenu(final Activity activity, final View anchorView, boolean hasCloseAni,
			boolean pathOnly, int selection, final CategoryListener listener) {
		if (listener == null) {
			return ;
		}

		if (currentDialog != null) {
			currentDialog.dismiss();
			currentDialog = null;
		}

		MenuAdapter2 menu = new MenuAdapter2(activity);

		final ArrayList<TopicCategory> categoryModeArrayList = BaseInfo.topicCategories;
		int height = activity.getResources().getDimensionPixelSize(DimenIds.categoryMenuMaxHeight);
		// Halves the width dimension; e.g. 301 px becomes (int) 301.5 = 301, then 301 >> 1 = 150.
		int width = (int) (activity.getResources().getDimensionPixelSize(DimenIds.categoryMenuWidth) + 0.5f) >> 1;
		MenuItemImpl item2 = new MenuItemImpl(activity);
		// Id 0 marks the "all topics" entry, and onItemClick maps id 0 back to it.
		item2.setItemId(0);
		item2.setTitle(StringIds.allTopics);
		menu.addMenuItem(item2);

		// Position 0 holds "all topics", so category m sits at m+1; if selection matches no
		// category, position 0 stays selected, and if several match, the last one wins.
		int selectedPosition = 0;
		for (int m = 0, len = categoryModeArrayList.size(); m < len; m++) {
			TopicCategory mode = categoryModeArrayList.get(m);
			MenuItemImpl item = new MenuItemImpl(activity);
			item.setItemId(mode.id);
			item.setTitle(mode.name);
			menu.addMenuItem(item);
			if (selection == mode.id) {
				selectedPosition = m+1;
			}
		}
		int itemHeight = activity.getResources().getDimensionPixelSize(DimenIds.menuItemHeight);
		int listCount = menu.size();
		// The height shrinks to fit the items when they need less than the cap; e.g. 5 items of 48
		// px give 240 px under a 400 px cap, while 10 items keep 400.
		if (itemHeight * listCount < height) {
			height = itemHeight * listCount;
		}

		MenuConfig cfg = new MenuConfig();
		cfg.layoutRes = LayoutIds.categoryMenu;
		cfg.style.layoutRes = LayoutIds.categoryMenuItem;
		cfg.selection = selectedPosition;
		cfg.style.background = activity.getResources().getDrawable(DrawableIds.categoryMenuItemBackground);
		cfg.menu = menu;
		currentDialog = MenuDialog.create(activity, cfg, width, height, new MenuDialog.Listener() {

			public void onItemClick(MenuDialog menu, MenuItem item) {
				/*------------------------
				| update the arrow image |
				------------------------*/
				if (anchorView != null) {
					ImageView classifyFlag = (ImageView) anchorView.findViewById(ViewIds.classifyFlag);
					classifyFlag.setImageResource(DrawableIds.classifyArrow);
				}

				int id = item.getItemId();
				/*-------------------------------
				| all topics item is selected   |
				-------------------------------*/
				if (id == 0) {
					listener.onCategorySelected(0, activity.getString(StringIds.allTopics));
				} else {
					// Looks the name up in the same list the menu was built from; an id with no
					// match calls nothing.
					for (TopicCategory mode : categoryModeArrayList) {
						if (mode.id == id) {
							listener.onCategorySelected(mode.id, mode.name);
							break;
						}
					}
				}
			}

			public void onCancel(MenuDialog menu) {
			}
		});

		currentDialog.setOnDismissListener(new PopupWindow.OnDismissListener() {

			public void onDismiss() {
				/*------------------------
				| update the arrow image |
				------------------------*/
				if (anchorView != null) {
					ImageView classifyFlag = (ImageView) anchorView.findViewById(ViewIds.classifyFlag);
					classifyFlag.setImageResource(DrawableIds.classifyArrow);
				}

				// Clears currentDialog and removes this listener, so the next call does not
				// dismiss this menu again.
				dismissMenu();
			}
		});

		// Without an anchor the menu drops from the window's decor view; the y offset of -2 pulls
		// it up by 2 px.
		View finalAnchorView = anchorView == null ? activity.getWindow().getDecorView() : anchorView;
		currentDialog.showAsDropDown(finalAnchorView, 0, -2);
	};
	
	private static void dismissMenu() {
		if (currentDialog != null) {
			currentDialog.setOnDismissListener(null);
			currentDialog = null;
		}
	}
}
