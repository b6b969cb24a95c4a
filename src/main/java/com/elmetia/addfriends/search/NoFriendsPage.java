/*
 * Placeholder page pushed when there are no friends and no requests. It shows a title bar only
 * when the intent carries a true "has-title" extra, so a plain Intent gets none.
 */
package com.elmetia.addfriends.search;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elmetia.analytics.Analytics;
import com.elmetia.controller.BaseController;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.EventTracker;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;

public class NoFriendsPage extends BaseController {
	
	private boolean hasTitle = false;
	
	public NoFriendsPage(Context context, Intent bundle) {
		super(context, bundle);
		if(bundle != null) {
			hasTitle = bundle.getBooleanExtra("has-title", false);
		}
		setNavigationContentManager(EventTracker.getNavigationContentManager());
	}
	
	@Override
    protected View createTitleBar(Context context) {
		// Returning null leaves the page without a title bar.
		if(hasTitle) {
			TitleBarFactory.LoaderOptions options = new TitleBarFactory.LoaderOptions();
			options.title = context.getString(StringIds.friends_title);
	        return TitleBarFactory.createNavBar(context, this, options);
		}
		
		return null;
    }
	
	@Override
	protected int getLayoutId() {
		return LayoutIds.no_friends_page;
	}

	@Override
	public int[] viewsHasClickEvent() {
		return new int[] {
			ViewIds.add_friends_button
		};
	}
	
	public void onClick(View v) {
		int id = v.getId();
		
		if (id == ViewIds.add_friends_button) {
			// Without a login nothing opens. Otherwise an analytics event is logged and
			// FriendSearchController is pushed horizontally.
			if (!PageUtils.requireLogin(this)) {
				return;
			}
			else {
				Analytics.trackEvent(getContext(), "elmetia_community_friend_click_add");
				FriendSearchController ctlr = new FriendSearchController(ElmeTiaCore.getContext(), new Intent());
				pushControllerInHorizontal(ElmeTiaCore.getContext(), ctlr);
			}
		}
	}
}
