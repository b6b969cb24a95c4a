package com.elmetia.tools;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.lanvotec.util.SysUtils;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.widget.menu.MenuAdapter2;
import com.elmetia.widget.menu.MenuConfig;
import com.elmetia.widget.menu.MenuDialog;

/**
 * 
 * popup window menu
 * 
 * */

public class MenuDialogHelper {
	
	/**
	 * Independent of MenuPopupHelper's popup; this helper tracks one dialog of its own.
	 */
	private static MenuDialog popupWindow;
	
    /**
	 * 
	 * 普通菜单
	 * 
	 * @param activity the current activity
	 * @param anchorView the view on which to pin the popup window
	 * @param menuLayout the menu resource to inflate
	 * @param listener the menu listener
	 */
	public static void showMenuFromLayout(Activity activity, View anchorView, int menuLayout, MenuDialog.Listener listener) {
		if(listener == null) {
			return;
		}
		
		// Dismiss an earlier dialog before inflating; showMenu does the same before showing.
		if(popupWindow != null){
			popupWindow.dismiss();
			popupWindow = null;
		}
		
		MenuInflater menuInflater = activity.getMenuInflater();
		Menu menu = new MenuAdapter2(activity);
		menuInflater.inflate(menuLayout, menu);
		
		showMenu(activity, anchorView, menu, listener);
	}
	
	
	
	/**
	 * 
	 * 根据自定义的菜单来显示popup window
	 * 
	 * @param activity the current activity
	 * @param anchorView the view on which to pin the popup window
	 * @param menu the menu to show
	 * @param listener the menu listener
	 */
	public static void showMenu(Activity activity, View anchorView, Menu menu, MenuDialog.Listener listener) {
		
		int offset = activity.getResources().getDimensionPixelSize(DimenIds.popupOffset);
		if (((Activity)ElmeTiaCore.getContext()).getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			offset = offset*2;
		}
		
		// dialog width
		int dialogWidth = activity.getWindow().getDecorView().getWidth()/2;
		
		// Adds one extra 35dp row plus 3dp. For example, 3 items at 2x density give about 4*70+6 =
		// 286 px.
		int dialogHeight = (menu.size() + 1) * SysUtils.dip2px(	ElmeTiaCore.getContext(), 35) + SysUtils.dip2px(ElmeTiaCore.getContext(), 3);
		
		MenuConfig cfg =  new MenuConfig();
		cfg.layoutRes = LayoutIds.dialogMenu;
		cfg.style.layoutRes = LayoutIds.dialogMenuItem;
		cfg.selection = -1;
		cfg.style.background = (activity.getResources().getDrawable(DrawableIds.menuItemBackground));
		cfg.titleId = ViewIds.menuTitle;
		cfg.title = activity.getResources().getString(StringIds.menuTitle);
		cfg.menu = menu;
		
		if(popupWindow != null){
			popupWindow.dismiss();
			popupWindow = null;
		}
		
		final MenuDialog dialog = MenuDialog.create(activity, cfg, dialogWidth, dialogHeight, listener);
		popupWindow = dialog;
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			public void onDismiss() {
				if (popupWindow == dialog) {
					dismissPopup();
				}
				
				listener.onCancel(dialog);
			}
		});
		
		
		View finalAnchorView = anchorView == null ? activity.getWindow().getDecorView() : anchorView;
		
		//offset:center
		popupWindow.showAsDropDown(finalAnchorView, (finalAnchorView.getWidth() - dialogWidth)/2, -(finalAnchorView.getHeight()+dialogHeight)/2);
	}
	
	/**
	 * Forgets the dialog without dismissing it. Clearing the listener first stops a later dismiss
	 * from calling back.
	 */
	public static void dismissPopup() {
		if(popupWindow != null){
			popupWindow.setOnDismissListener(null);
			popupWindow = null;
		}
	}
}
