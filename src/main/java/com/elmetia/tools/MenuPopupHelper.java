/*
 * Shows a menu as a drop-down MenuDialog aligned to the right of the anchor view, or of the
 * window's decor view when the anchor is null, and keeps at most one popup in a static field. Its
 * dismiss listener clears that field through dismissPopup and then reports onCancel to the
 * caller's listener. dismissPopup on its own detaches the listener and forgets the popup without
 * closing it.
 */
package com.elmetia.tools;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.View;
import android.widget.PopupWindow;

import com.elmetia.core.ElmeTiaCore;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.widget.menu.MenuConfig;
import com.elmetia.widget.menu.MenuDialog;

/**
 * 
 * popup window menu
 * 
 * */

public class MenuPopupHelper {
	
	private static MenuDialog popupWindow;
	
	public static void showMenu(Activity activity, View anchorView, Menu menu, MenuDialog.Listener listener) {

		// A listener is required because the dismiss handler calls onCancel on it.
		if(listener == null) {
			return;
		}
		
		if(popupWindow != null){
			popupWindow.dismiss();
			popupWindow = null;
		}
		
		int offset = activity.getResources().getDimensionPixelSize(DimenIds.popupOffset);
		if (((Activity)ElmeTiaCore.getContext()).getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			offset = offset*2;
		}
		
		int height = (anchorView == null ? activity.getWindow().getDecorView() : anchorView).getHeight();
		int width = (anchorView == null ? activity.getWindow().getDecorView() : anchorView).getWidth();
		
		// component title bar
		int titleBarHeight = activity.getResources().getDimensionPixelSize(DimenIds.titleBarHeight);
		activity.getResources().getDimensionPixelSize(DimenIds.titleBarWidth);
		activity.getResources().getDimensionPixelSize(DimenIds.editInputBoxMinWidth);
		
		// dialog width
		int dialogWidth = activity.getResources().getDimensionPixelSize(DimenIds.menuDialogWidth);
		int dialogHeightOneRow = activity.getResources().getDimensionPixelSize(DimenIds.menuDialogHeight);
		// The integer division happens first: a one-row height of 120 px with 4 items gives 40 * 4
		// = 160 px.
		int dialogHeight = dialogHeightOneRow / 3 * menu.size();
	
		MenuConfig cfg =  new MenuConfig();
		cfg.layoutRes = LayoutIds.dropdownMenu;
		cfg.style.layoutRes = LayoutIds.dropdownMenuItem;
		cfg.selection = -1;
		cfg.style.background = (activity.getResources().getDrawable(DrawableIds.menuItemBackground));
		cfg.menu = menu;
		
		popupWindow = MenuDialog.create(activity, cfg, dialogWidth, dialogHeight, listener);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			public void onDismiss() {
				// The popup is read before dismissPopup sets the field to null, so onCancel still
				// receives it.
				MenuDialog dismissed = popupWindow;
				dismissPopup();
				
				listener.onCancel(dismissed);
			}
		});
		
		View finalAnchorView = anchorView == null ? activity.getWindow().getDecorView() : anchorView;
		
		//offset:right
		popupWindow.showAsDropDown(finalAnchorView, width-dialogWidth, -height+titleBarHeight);
	}
	
	
	public static void dismissPopup() {
		if(popupWindow != null){
			popupWindow.setOnDismissListener(null);
			popupWindow = null;
		}
	}
}
