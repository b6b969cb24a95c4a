/*
 * Turns a MenuConfig's menu into item views for the list or grid inside MenuDialog. Each row gets
 * its title and its icon, dimmed when the item is disabled, plus a click listener. The listener
 * records the position as config.selection and reports the item to the dialog. When a cancel
 * layout is set, the last item uses it and is reported as the cancel item.
 */
package com.elmetia.widget.menu;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.foundation.resources.ResourceIds.ViewIds;

public class MenuAdapter extends BaseAdapter {
	private MenuConfig	config;
	private Context	context;
	private MenuDialog dialog;

	public MenuAdapter(Context context, MenuConfig config, MenuDialog dialog) {
		this.context	= context;
		this.config	= config;
		this.dialog	= dialog;
	}

	@Override
	public int getCount() {
		return config.menu.size();
	}

	@Override
	public Object getItem(int position) {
		return config.menu.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Type 1 marks the cancel row: with four items and cancelLayoutRes set, position 3 is type 1
	 * and the others are type 0.
	 */
	@Override
	public int getItemViewType(int position) {
		return (position == getCount() - 1 && config.style.cancelLayoutRes != 0) ? 1 : 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		int layout	= config.style.layoutRes;

		final boolean isCancelItem = (position == getCount() - 1 ) && (config.style.cancelLayoutRes != 0);
		if(isCancelItem){
			layout	= config.style.cancelLayoutRes;
		}

		// With a selection background, views are always inflated fresh, because a recycled view
		// could keep the background set on the selected row.
		View v = null;
		if(config.style.background != null){
			v	= LayoutInflater.from(context).inflate(layout, null);
		}else{
			v	= convertView == null ? LayoutInflater.from(context).inflate(layout, null) : convertView;
		}

		if (config.style.background != null && position == config.selection){
			v.setBackgroundDrawable(config.style.background);
		}

		final MenuItem menuItem	= config.menu.getItem(position);
		CharSequence title	= menuItem.getTitle();
		Drawable icon	= menuItem.getIcon();
		// The button child takes the listeners if the layout has one; otherwise the whole row
		// does.
		View btn	= v.findViewById(ViewIds.menuDialogItemButton);
		if(btn	== null){
			btn	= v;
		}
		// Each row handles its own clicks, so the list's item click listener is cleared.
		final AbsListView listView	= (AbsListView) parent;
		if(listView != null){
			listView.setOnItemClickListener(null);
		}
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				config.selection	= position;
				dialog.onItemChosen(menuItem, isCancelItem);
				// The reference is dropped after the first choice, which also dismisses the
				// dialog.
				dialog	= null;
			}
		});
		
		// Sets a color filter on the background while pressed and clears it on up, cancel or
		// outside. Returning false leaves the event to the click listener.
		btn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Drawable d = v.getBackground();
				if (d != null)
				{
					int action = event.getAction();
					ColorMatrix cm = new ColorMatrix();
					switch(action)
					{
						case MotionEvent.ACTION_DOWN:
						{
							d.setColorFilter(new ColorMatrixColorFilter(cm));
							v.invalidate();
						}
						break;
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_OUTSIDE:
						case MotionEvent.ACTION_UP:
						{
							d.setColorFilter(null);
							v.invalidate();
						}
						break;
					}
				}

				return false;
			}
		});

		// A zero titleId in the style falls back to the shared item text id; the icon id below
		// works the same way.
		if (title != null) {
			int titleId = config.style.titleId;
			if(titleId == 0){
				titleId = ViewIds.menuDialogItemText;
			}
			if (titleId != 0) {
				TextView titleView = (TextView) v.findViewById(titleId);
				titleView.setText(title);
			} else if (v instanceof TextView) {
				TextView titleView = (TextView) v;
				titleView.setText(title);
			}
		}

		if (icon != null) {
			int iconId = config.style.iconId;
			if(iconId == 0){
				iconId = ViewIds.menuDialogItemIcon;
			}
			if (iconId != 0) {
				ImageView iconView = (ImageView) v.findViewById(iconId);
				final boolean enabled = menuItem.isEnabled();
				// Disabled items draw their icon at half alpha, 128 of 255.
				iconView.setAlpha(enabled ? 255 : 128);
				iconView.setImageDrawable(icon);
			} else if (v instanceof ImageView) {
				ImageView iconView = (ImageView) v;
				final boolean enabled = menuItem.isEnabled();
				iconView.setAlpha(enabled ? 255 : 128);
				iconView.setImageDrawable(icon);
			}
		}

		return v;
	}

	/**
	 * A disabled menu item is reported as a disabled row to the list.
	 */
	@Override
	public boolean isEnabled(int position) {
		return config.menu.getItem(position).isEnabled();
	}

}
