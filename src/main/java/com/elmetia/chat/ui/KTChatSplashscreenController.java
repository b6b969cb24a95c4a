/*
 * Chat home page, which picks what the user sees from the chat login status and the session list.
 * On each resume, a status other than 1 replaces the page with KTChatIssueController; otherwise
 * the session list is requested, and the result arrives as a notification. A non-empty list, a
 * received message or fetched messages replace this page with KTChatListController. An empty or
 * failed list shows the empty layout instead. The title-bar button and the start-chat button both
 * open the friend selector.
 */
package com.elmetia.chat.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.controller.BaseController;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.page.EventTracker;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;

import java.util.List;

/**
 * @brief 聊天首页
 */
public class KTChatSplashscreenController extends BaseController {

	/**
	 * Hidden when the view is created; shown only by an empty or failed session-list notification.
	 */
	private LinearLayout	emptyLayout;

	public KTChatSplashscreenController(Context context, Intent intent) {
		super(context, intent);
		NotificationCenter.addObserver(this, "elmetia.notification.chat.sessionlist.get.success");
		NotificationCenter.addObserver(this, "elmetia.notification.chat.sessionlist.get.failed");
		NotificationCenter.addObserver(this, "elmetia.notification.chat.message.receive_success");
		NotificationCenter.addObserver(this, "elmetia.notification.chat.messages.get.success");
		setNavigationContentManager(EventTracker.getNavigationContentManager());
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarFactory.LoaderOptions options = new TitleBarFactory.LoaderOptions();
		options.title = context.getString(StringIds.chat_title);
		options.rightButtonIcon = DrawableIds.new_chat_icon;
		options.rightButtonType = 1;
		// Unlike onClick, this button opens the selector without a requireLogin check.
		options.rightButtonListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				KTChatSelectFriendController controller = new KTChatSelectFriendController(ElmeTiaCore.getContext(), new Intent());
				pushControllerInHorizontal(ElmeTiaCore.getContext(), controller);
			}
		};
		return TitleBarFactory.createNavBar(context, this, options);
	}
	
	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		initViews();
	}

	private void initViews() {
		initEmptyLayout();
	}

	private void initEmptyLayout() {
		emptyLayout = (LinearLayout) getView().findViewById(ViewIds.empty_layout);
		emptyLayout.setVisibility(View.GONE);
	}

	/**
	 * This runs on every resume, so the login status is checked and the session list requested
	 * again each time the page returns.
	 */
	@Override
	public void onResume(Context context) {
		super.onResume(context);
		if (KTChat.loginStatus(context) != 1) {
			KTChatIssueController controller = new KTChatIssueController(context, null);
			EventTracker.getNavigationContentManager().replace(context, controller, null, null);
		}
		else {
			requestSessionList();
		}
	}

	private void requestSessionList() {
		KTChat.requestSessionList(getContext());
	}

	/**
	 * The payload is cast unchecked to a list of KTChatTarget. Every replace here uses
	 * ElmeTiaCore's context, not the context of this page.
	 */
	@Override
	public void handleNotification(NotificationData notification) {
		if (notification.matchesName("elmetia.notification.chat.sessionlist.get.success")) {
			List<KTChatTarget> users = (List<KTChatTarget>) notification.payload;
			if (users == null || users.isEmpty()) {
				// 显示空页面提示
				emptyLayout.setVisibility(View.VISIBLE);
			}
			else {
				// 重新创建ChatListController;
				KTChatListController controller = new KTChatListController(ElmeTiaCore.getContext(), null);
				EventTracker.getNavigationContentManager().replace(ElmeTiaCore.getContext(), controller, null, null);
			}
		}
		else if (notification.matchesName("elmetia.notification.chat.sessionlist.get.failed")) {
			emptyLayout.setVisibility(View.VISIBLE);
		}
		else if (notification.matchesName("elmetia.notification.chat.message.receive_success") || notification.matchesName("elmetia.notification.chat.messages.get.success")) {
			KTChatListController controller = new KTChatListController(ElmeTiaCore.getContext(), null);
			EventTracker.getNavigationContentManager().replace(ElmeTiaCore.getContext(), controller, null, null);
		}
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.kt_chat_splashscreen;
	}

	@Override
	public int[] viewsHasClickEvent() {
		return new int[] { ViewIds.start_chat_button, };
	}

	/**
	 * start_chat_button is registered through viewsHasClickEvent; when requireLogin returns false,
	 * no selector is opened.
	 */
	public void onClick(View v) {
		int id = v.getId();
		if (id == ViewIds.start_chat_button) {
			if (!PageUtils.requireLogin(this)) {
				return;
			}
			KTChatSelectFriendController controller = new KTChatSelectFriendController(ElmeTiaCore.getContext(), new Intent());
			pushControllerInHorizontal(ElmeTiaCore.getContext(), controller);
		}
	}

}
