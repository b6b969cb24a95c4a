/*
 * Plain settings read by MenuDialog and MenuAdapter. An id left at zero makes them use a shared
 * default view id, and style.background, when set, marks the item at selection.
 */
package com.elmetia.widget.menu;

import android.graphics.drawable.Drawable;
import android.view.Menu;

public class MenuConfig {

	public class Style {
		public Drawable	background;
		public int iconId;
		public int titleId;
		public int layoutRes;
		public int cancelLayoutRes;

		public Style() {
		}
	}

	public int	listId;
	public int	titleId;
	public int	cancelTextId;
	public int	layoutRes;
	public int	columns	= 1;
	public int	selection;
	public String title;
	public String message;
	public Menu menu;
	public boolean	cancelable	= true;
	public Style	style;

	public MenuConfig() {
		style	= new Style();
	}
	
}
