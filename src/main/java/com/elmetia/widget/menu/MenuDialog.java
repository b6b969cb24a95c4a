/*
 * Shows a menu as a focusable PopupWindow. create inflates config.layoutRes, and the constructor
 * fills the title and message views, sizes the list and attaches a MenuAdapter. A chosen item
 * reaches the Listener through onItemChosen: as onItemClick for a normal row, or as onCancel for
 * the cancel row or message view. Any other dismissal, such as an outside touch or the back, menu
 * or search key, reaches it as onCancel through the dismiss listener.
 */
package com.elmetia.widget.menu;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvotec.foundation.resources.ResourceIds.DimenIds;
import com.lanvotec.foundation.resources.ResourceIds.ViewIds;
import com.elmetia.widget.ButtonTouchListener;

public class MenuDialog extends PopupWindow {

	private Listener		listener;
	
	/**
	 * isCancelItem: true if it is cancel button; false otherwise
	 */
	void onItemChosen(MenuItem	item, boolean isCancelItem)	{
		// The dismiss listener is removed first so that dismiss() does not also report onCancel
		// before the chosen item.
		setOnDismissListener(null);	
		dismiss();	
		if	(listener !=	null)	{
			if	(isCancelItem)	{
				listener.onCancel(this);	
			}	else	{
				listener.onItemClick(this,	item);	
			}
		}
	}
	
	private MenuDialog(Context context, View v,	MenuConfig config, int width, int height, Listener listener) {
		super(v, width, height, true);
		this.listener	=	listener;
		setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		// Touches outside the popup dismiss it only when the config is cancelable.
		setOutsideTouchable(config.cancelable);
		int	titleId = config.titleId;	
		if(titleId	== 0){
			titleId	= ViewIds.menuDialogTitle;
		}

		if	(config.title	!=	null &&	titleId	!=	0)	{
			TextView	tv = (TextView)	v.findViewById(titleId);	
			tv.setText(config.title);	
		}	
		int	cancelId = config.cancelTextId;	
		if(cancelId == 0){
			cancelId = ViewIds.menuDialogCancel;
		}
		// The message text goes into the cancel view, and tapping it counts as a cancel with a
		// null item.
		if	(config.message	!=	null &&	cancelId !=	0)	{
			TextView	tv = (TextView)	v.findViewById(cancelId);	
			tv.setText(config.message);	
			tv.setOnClickListener(new	View.OnClickListener()	{
				@Override	
				public	void	onClick(View arg0)	{
					onItemChosen(null, true);	
				}	
			});	
			tv.setOnTouchListener(new ButtonTouchListener());
		}	

		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				if(MenuDialog.this.listener	!= null){
					MenuDialog.this.listener.onCancel(MenuDialog.this);
				}
			}
		});


		MenuAdapter adapter	= new MenuAdapter(context, config, this);

		int	listId = config.listId;	
		if(listId == 0){
			listId = ViewIds.menuDialogItemList;
		}
		AbsListView list	= (AbsListView)	v.findViewById(listId);	
		// A list shorter than the maximum wraps its content, and a longer one is capped. With 48
		// px items and a 300 px maximum, 5 items give 240 < 300, so WRAP_CONTENT; 8 items give 384
		// >= 300, so the height is 300.
		if	(config.menu.size()	!=	0)	{
			ViewGroup.LayoutParams	params = list.getLayoutParams();	
			int	itemHeightListview = context.getResources().getDimensionPixelSize(DimenIds.dialogListViewItemHeight);	
			int	itemSizeListview = config.menu.size();	
			int	maxHeightListview = context.getResources().getDimensionPixelSize(DimenIds.dialogListViewHeight);	
			if	(itemSizeListview	*	itemHeightListview	<	maxHeightListview)	{
				params.height	= ViewGroup.LayoutParams.WRAP_CONTENT;	
				list.setLayoutParams(params);	
			}	else	{
				params.height	= maxHeightListview;	
				list.setLayoutParams(params);	
			}
		}
		if	(list instanceof ListView)	{
			((ListView)	list).setAdapter(adapter);	
		}	else	if	(list instanceof GridView)	{
			((GridView)	list).setAdapter(adapter);	
		}
		list.setFocusable(true);	
		if	(list instanceof GridView)	{
			((GridView)	list).setNumColumns(config.columns);	
		}
		list.setSelection(config.selection);	
		
		v.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_DOWN){
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
					case KeyEvent.KEYCODE_MENU:
					case KeyEvent.KEYCODE_SEARCH:
						dismiss();
						break;
					}
				}
				// The key event is not consumed; dismissing here leads the dismiss listener to
				// report onCancel.
				return false;
			}
		});
	}

	/**
	 * Returns null for a null config. The constructor is private, so this is the only way to build
	 * a dialog.
	 */
	public static final MenuDialog create(Context	context, MenuConfig	config, int width,	int	height,	  Listener listener) {
		if (config !=	null)	{
			View v = LayoutInflater.from(context).inflate(config.layoutRes,	null);	
			MenuDialog	dlg	= new	MenuDialog(context, v, config, width, height, listener);	
			return	dlg;	
		}
		return	null;	
	}	

	public interface Listener {
		public void onItemClick(MenuDialog dlg, MenuItem item);

		public void onCancel(MenuDialog dlg);
	}

}
