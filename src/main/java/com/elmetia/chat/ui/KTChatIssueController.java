/*
 * Placeholder chat screen that shows the chat_issue layout under a titled nav bar, with no bound
 * views and no click handling. It registers for login success in its constructor. When that
 * notification arrives, it pushes a KTChatSplashscreenController onto the shared navigation
 * manager from EventTracker, not onto this controller's own stack.
 */
package com.elmetia.chat.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.elmetia.chat.KTChatNotification;
import com.elmetia.controller.BaseController;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.page.EventTracker;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.ToolUtils;

public class KTChatIssueController extends BaseController{
	
	public KTChatIssueController(Context context, Intent intent) {
		super(context, intent);
		// Login success is the only name this controller registers for.
		NotificationCenter.addObserver(this, KTChatNotification.USER_LOGIN_SUCCESS);
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarFactory.LoaderOptions options = new TitleBarFactory.LoaderOptions();
		options.title = context.getString(StringIds.chat_title);
		return TitleBarFactory.createNavBar(context, this, options);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		initViews();
	}

	private void initViews() {
		findViews();
	}

	private void findViews() {
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.chat_issue;
	}	

	@Override
	public int[] viewsHasClickEvent() {
		// Returning null means no view in chat_issue is wired to onClick.
		return null;
	}

	@Override
	public void onClick(View arg0) {
		
	}

	@Override
	public void handleNotification(NotificationData notification) {
		// The splash controller is built with the application context from ElmeTiaCore and a null
		// Intent.
		if (notification.matchesName(KTChatNotification.USER_LOGIN_SUCCESS)) {
			KTChatSplashscreenController controller = new KTChatSplashscreenController(ElmeTiaCore.getContext(), null);				
			EventTracker.getNavigationContentManager().push(ElmeTiaCore.getContext(), controller, null, null);
		} else if (notification.matchesName(KTChatNotification.USER_LOGIN_FAILED)) {
			ToolUtils.showToast(StringIds.operation_failed);
		} 
	}
}
