/*
 * Chat login prompt shown when no one is signed in. The constructor attaches the navigation
 * manager from EventTracker and registers for the account login-or-register-finish notification.
 * login_button is the only clickable view, and it opens the app's login page through PageUtils.
 * When login or registration finishes, the controller pushes a KTChatSplashscreenController onto
 * that same EventTracker manager.
 */
package com.elmetia.chat.ui;

import android.content.Context;
import android.view.View;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.elmetia.controller.BaseController;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.page.EventTracker;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;

/**
 * 登录窗口
 *
 */
public class KTChatLoginController extends BaseController {
	public static final String	INTENT_KEY_STYLE				= "style";
	public static final int		STYLE_FRIENDS					= 0;
	public static final int		STYLE_FRIENDS_ACTIVITIES		= 1;
	public KTChatLoginController(Context context) {
		super(context);
		NotificationCenter.addObserver(this, "com.elmetia.notification.account.loginorregister.finish");
		// The manager comes from EventTracker, so the splash screen pushed after login lands on
		// the same navigation stack.
		setNavigationContentManager(EventTracker.getNavigationContentManager());
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarFactory.LoaderOptions options = new TitleBarFactory.LoaderOptions();
		options.title = context.getString(StringIds.chat_title);
		return TitleBarFactory.createNavBar(context, this, options);
	}
	
	@Override
	protected int getLayoutId() {
		return LayoutIds.chat_login;
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Only login_button is registered in viewsHasClickEvent, so any other id is ignored.
		if (id == ViewIds.login_button) {
			PageUtils.showLoginPage(this);
		}
	}

	@Override
	public int[] viewsHasClickEvent() {
		return new int[] { ViewIds.login_button };
	}

	@Override
	protected void handleNotification(NotificationData notification) {
		// The name is a literal string from the account flow and is not one of the
		// KTChatNotification constants.
		if (notification.matchesName("com.elmetia.notification.account.loginorregister.finish")) {
			KTChatSplashscreenController controller = new KTChatSplashscreenController(ElmeTiaCore.getContext(), null);				
			EventTracker.getNavigationContentManager().push(ElmeTiaCore.getContext(), controller, null, null);
			
		} 
	}
}
