/*
 * Builds a popup that lists social-network share targets in a grid. The private constructor asks
 * KTSNS for plugins supporting "postStatus" in the current region and, when friend invitation is
 * on, also for plugins supporting "requestFriends". It merges their targets into a key list, with
 * a map from each key to its plugin name, and sizes a grid of at most four columns. TargetAdapter
 * renders each key as an icon and name; a tap dismisses the popup and then either posts a
 * friend-invitation notification or starts a share. create() inflates the layout and runs the
 * constructor.
 */
package com.elmetia.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.sns.KTSNS;
import com.elmetia.core.DefaultFeatureFlags;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.RegionHelper;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.LayoutIds;
import com.lanvotec.foundation.resources.ResourceIds.ViewIds;
import com.elmetia.share.ShareOptions;
import com.elmetia.share.SnsShareUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Focusable popup whose behaviour depends on the ShareOptions passed to create().
 */
public class SharePopupWindow extends PopupWindow
{
	/**
	 * Field initializers run after the super constructor, so this holds the inflated view passed
	 * to it.
	 */
	View contentView = getContentView();
	
	ShareOptions options;
	
	/**
	 * Adapts the parallel key list and key-to-plugin map built in the constructor into grid cells.
	 */
	class TargetAdapter extends BaseAdapter {
		
		Context context;
		HashMap<String,String> targetsMap;
		ArrayList<String> keys;
		
		public TargetAdapter( Context context, HashMap<String,String> targets, ArrayList<String> keys ) {
			this.context = context;
			this.targetsMap = targets;
			this.keys = keys;
		}
		
		@Override
		public int getCount()
		{
			// A null key list yields an empty grid.
			return keys == null ? 0 : keys.size();
		}

		@Override
		public Object getItem( int position )
		{
			return keys == null ? null : keys.get(position);
		}

		@Override
		public long getItemId( int arg0 )
		{
			return 0;
		}

		@Override
		public View getView( final int position, View convertView, ViewGroup parent )
		{
			final String key = keys.get(position);
			final String snsType = targetsMap.get(key);
			View v = convertView;
			if( null == v ){
				// The context must be an Activity, because its layout inflater is used for new
				// cells.
				v = ((Activity)context ).getLayoutInflater().inflate( LayoutIds.shareTargetItem, null );
			}
			ImageView iv = (ImageView)v.findViewById( ViewIds.shareTargetIcon);
			
			Drawable drawable = KTSNS.localizedIcon(context, snsType , "medium", key);
			iv.setImageDrawable(drawable);
			// The click listener is set again on every bind, so a recycled cell always acts on its
			// current position.
			iv.setOnClickListener( new View.OnClickListener(){

				@Override
				public void onClick( View v )
				{
					final String target = keys.get(position);
					// Invitation is used only when the global flag, the option and the plugin's
					// own requestFriends support all hold; otherwise the target is shared with the
					// option's action name.
					if(  DefaultFeatureFlags.friendsEnabled && options.inviteFriends && KTSNS.isActionSupported(ElmeTiaCore.getContext(), snsType, "requestFriends") ) {
						dismiss();
						// The plugin name travels as the payload, so listeners know which network
						// to invite from.
						NotificationData data = new NotificationData( "com.elmetia.notification.friend.sns.invitation" );
						data.payload = snsType;
						NotificationCenter.postNotification( data );
					}
					else {
						dismiss();
						SnsShareUtils.share(snsType, target, options.actionName, options);
					}
				}
				
			});
			
			TextView tv = (TextView)v.findViewById( ViewIds.shareTargetName);
			tv.setText(KTSNS.localizedName(context,snsType, key));
			
			return v;
		}		
	}
	
	private SharePopupWindow( Context context, View v, int width, int height,ShareOptions options ) {
		// The final true makes the popup focusable, which lets the key listener below see back,
		// menu and search presses.
		super(v, width, height, true);
		this.options = options;
		
		this.setBackgroundDrawable( new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
		// ElmeTiaCore.getContext() must be an Activity here.
		Activity activity = ((Activity)ElmeTiaCore.getContext());
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		boolean isLandscape = ( rotation == 1 || rotation == 3 );
		
		int maxItemsPerLine = 4;
		
		// Region type 0 selects the "China" plugin set; any other value selects "International".
		boolean useChinaSNS = RegionHelper.getRegionType() == 0;
		
		ArrayList<KTPlugin> plugins = KTSNS.pluginsWithActionSupported( context,"postStatus",useChinaSNS ? "China" : "International");
		
		HashMap<String,String> targetsMap = new HashMap<String,String>();
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<Integer> temp = new ArrayList<Integer>();
		
		// Share targets are appended in plugin order, and temp records each key's plugin priority
		// at the same index.
		for (KTPlugin plugin : plugins)
		{
			String name = plugin.getName(context);
			int priority = plugin.getPriority(context);
			String[] targets = KTSNS.shareableTargets(context, plugin.getName(context));
			for (int i = 0; i < targets.length; i++)
			{
				targetsMap.put( targets[i], name );
				keys.add(targets[i]);
				temp.add(priority);
			}
		}
		
		if( options.inviteFriends) {
			// 添加好友
			ArrayList<KTPlugin> pluginsWithRequestFriendsSupported = KTSNS.pluginsWithActionSupported( context,"requestFriends",useChinaSNS ? "China" : "International");
			for (KTPlugin plugin : pluginsWithRequestFriendsSupported)
			{
				String name = plugin.getName(context);
				int priority = plugin.getPriority(context);
				String[] targets = KTSNS.shareableTargets(context, plugin.getName(context));
				for (int i = 0; i < targets.length; i++)
				{
					// A target already listed for sharing is not added a second time for
					// invitation.
					if (!targetsMap.containsKey(targets[i])) {
						targetsMap.put( targets[i], name );
						
						// temp holds the priority of each entry in keys, sorted by priority
						int size = keys.size();
						// Inserts before the first entry whose priority is less than or equal to
						// the new one. For temp [5, 3] and priority 4, the target lands at index
						// 1, giving [5, 4, 3].
						for (int j=0; j<size; ++j) {
							if (temp.get(j) <= priority) {
								keys.add(j,targets[i]);
								temp.add(j, priority);
								break;
							}
						}
						// An unchanged size means no entry qualified, as with priority 0 against
						// [2, 1], so the target goes at the end.
						if (size == keys.size()) {
							keys.add(targets[i]);
							temp.add(priority);
						}
					}
				}
			}
		}
		
		boolean isActionSupported = ( plugins != null && !plugins.isEmpty() );
		// With invitation on, the grid is built even if no plugin supports posting.
		if (options.inviteFriends) isActionSupported = true;
		
		if( isActionSupported )
		{
			
			GridView gv = (GridView)v.findViewById( ViewIds.shareTargetGrid);
			gv.setSelector( new ColorDrawable(0));
			// Caps the grid at four columns, so seven targets make rows of four and three.
			int itemsPerLine = Math.min(keys.size(), maxItemsPerLine);
			gv.setNumColumns(itemsPerLine);
			int itemWidth = context.getResources().getDimensionPixelSize( DimenIds.shareItemWidth);
			int spacing = context.getResources().getDimensionPixelSize( DimenIds.shareItemSpacing);
			
			// With an item width of 120 px this gives 20 px between rows and above and below the
			// grid.
			int vSpacing = itemWidth / 6;
			
			gv.setVerticalSpacing(vSpacing);
			ViewGroup parent = (ViewGroup)gv.getParent();
			parent.setPadding( 0, vSpacing, 0, vSpacing );
			
			int gridWidth ;
			if (itemsPerLine > 1) {
				// Spacing sits only between columns, so four 120 px items with 20 px spacing need
				// 140 * 4 - 20 = 540 px.
				gridWidth = (spacing + itemWidth) * itemsPerLine - spacing ;
			}else{
				// For zero or one column the width is one item plus one spacing, for example 140
				// px.
				gridWidth = spacing + itemWidth;
			}
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			gv.setLayoutParams(params);
			gv.setAdapter( new TargetAdapter(context, targetsMap, keys) );
		}
		
		View cancel = v.findViewById(ViewIds.shareCancel);
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			    dismiss();		
			}
		});		
		// The cancel button gets the same touch feedback as the dialog buttons.
		cancel.setOnTouchListener(new ButtonTouchListener());

		v.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				switch(event.getAction())
				{
				case KeyEvent.ACTION_DOWN:
					switch(keyCode)
					{
					case KeyEvent.KEYCODE_BACK:
					case KeyEvent.KEYCODE_MENU:
					case KeyEvent.KEYCODE_SEARCH:
						dismiss();
						break;
					}
					break;
				}

				// Returning false leaves the key event unconsumed even after the popup dismisses.
				return false;
			}
		});		
	}
	
	public static final SharePopupWindow create(Context context, int width,	int height, ShareOptions options){
		View v = LayoutInflater.from( context ).inflate( LayoutIds.sharePopup, null);
		SharePopupWindow d = new SharePopupWindow(context, v, width, height, options);
		return d;
	}

}
