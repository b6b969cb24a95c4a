/*
 * Lists the user's chat sessions, each with its last message and unread count. Every onResume
 * requests the session list. When it arrives, the users' profiles are refreshed through
 * KTChatHelper before one ChatSessionCell is built per session. Incoming messages and
 * session-content changes refresh a single visible row when one matches, and otherwise set
 * needsReload. The list is then requested again once, after the whole batch of notifications has
 * been handled. Tapping a row opens KTChatController. Its menu can delete a session. A failed list
 * pushes the splash screen, and logout pushes the login screen.
 */
package com.elmetia.chat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatHelper;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatNotification;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.cell.ChatSessionCell;
import com.elmetia.controller.BaseController;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.open.KTError;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.MenuIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.MenuDialogHelper;
import com.elmetia.tools.ToolUtils;
import com.elmetia.widget.menu.MenuDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 会话管理窗口
 */
public class KTChatListController extends BaseController implements ViewActionListener{

	/**
	 * Bound in findListView. It is null until the view exists, which
	 * refreshSessionItem checks.
	 */
	private ListView	listView;
	/**
	 * Set by GET_MESSAGES_SUCCESS and by refreshSessionItem when no row matches, and cleared in
	 * onAllNotificationHandled. For example, three messages from peers without rows in one batch
	 * set it three times but lead to a single request.
	 */
	private boolean needsReload;

	/**
	 * The friend-delete name is registered here but deliberately handled as a no-op below.
	 */
	public KTChatListController(Context context, Intent intent) {
		super(context, intent);
		NotificationCenter.addObserver(this, KTChatNotification.GET_SESSIONLIST_SUCCESS);
		NotificationCenter.addObserver(this, KTChatNotification.GET_SESSIONLIST_FAILED);
		NotificationCenter.addObserver(this, KTChatNotification.RECEIVE_MESSAGE_SUCCESS);
		NotificationCenter.addObserver(this, "com.elmetia.notification.friend.delete");
		NotificationCenter.addObserver(this, KTChatNotification.SESSION_CONTENT_CHANGED);
		NotificationCenter.addObserver(this, KTChatNotification.GET_MESSAGES_SUCCESS);
		NotificationCenter.addObserver(this, KTChatNotification.USER_LOGOUT_SUCCESS);
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
		// The list is requested on every resume, so returning from a chat or from the friend
		// picker refreshes last messages and unread counts.
		requestSessionList();
	}

	@Override
	public void onPause(Context context) {
		super.onPause(context);
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarFactory.LoaderOptions options = new TitleBarFactory.LoaderOptions();
		options.title = context.getString(StringIds.chat_title);
		// The right title-bar button opens the friend picker with an empty Intent, the same action
		// as onClick.
		options.rightButtonIcon = DrawableIds.chat_new_session;
		options.rightButtonType = 1;
		options.rightButtonListener = new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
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
		findListView();
	}

	/**
	 * Each call installs a new adapter, so all rows are rebuilt.
	 */
	private void updateAdapter(ArrayList<ListItem> items) {
		ItemAdapter adapter = new ItemAdapter(getContext(), listView, items);
		listView.setAdapter(adapter);
	}

	private void findListView() {
		listView = (ListView) getView().findViewById(ViewIds.chat_session_list);
	}

	@Override
	public void onClick(View v) {
		// The empty list's "Start a chat" opens the friend picker, as the title bar's button does.
		KTChatSelectFriendController controller = new KTChatSelectFriendController(ElmeTiaCore.getContext(), new Intent());
		pushControllerInHorizontal(ElmeTiaCore.getContext(), controller);
	}

	private void requestSessionList() {
		KTChat.requestSessionList(getContext());
	}

	/**
	 * 
	 * @param sessionModels  list<chattarget>
	 */
	private ArrayList<ListItem> buildItems(final List<KTChatTarget> sessionModels) {
		// Keeps the order in which the sessions were delivered, with no sorting. For each session
		// it asks KTChat for the last message and the unread count at build time.
		ArrayList<ListItem> items = new ArrayList<ListItem>();		
		for (KTChatTarget session : sessionModels) {
			ChatSessionCell sessionItem = new ChatSessionCell(this, session, KTChat.lastMessage(ElmeTiaCore.getContext(), session), KTChat.unreadMessageCount(ElmeTiaCore
						.getContext(), session));
			items.add(sessionItem);
		}
		return items;
	}
		
	@Override
	protected int getLayoutId() {
		return LayoutIds.chat_list;
	}

	@Override
	public int[] viewsHasClickEvent() {
		// chat_list_action is the only view whose clicks reach onClick.
		return new int[] { ViewIds.chat_list_action };
	}

	@Override
	public void handleNotification(NotificationData notification) {
		if (notification.matchesName(KTChatNotification.GET_SESSIONLIST_SUCCESS)) {
			// This follows the same profile-update flow as the blocked-users screen. what 3 builds
			// and installs the rows from this payload list, and what 4 toasts the KTError
			// description.
			final List<KTChatTarget> users = (List<KTChatTarget>) notification.payload;

			// update user profile
			showLoading();
			int tag = KTChatHelper.updateUserProfile(users, new Handler(Looper.getMainLooper(), new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					hideLoading();
					switch (msg.what) {
					case 3:
						ArrayList<ListItem> items = buildItems(users);
						updateAdapter(items);
						break;
					case 4:
						KTError err = (KTError) msg.obj;
						ToolUtils.showToast(err.description);							
						break;
					default:
						break;
					}
					return false;
				}
			}));
			addRequestTag(tag);
		} else if (notification.matchesName(KTChatNotification.GET_SESSIONLIST_FAILED)) {
			// A failed session list does not retry. It pushes the splash controller onto this
			// controller's manager.
			KTChatSplashscreenController controller = new KTChatSplashscreenController(ElmeTiaCore.getContext(), null);
			getManager().push(getContext(), controller, null, null);
		} else if (notification.matchesName(KTChatNotification.RECEIVE_MESSAGE_SUCCESS)) {
			KTChatMessage msg = (KTChatMessage) notification.payload;
			// Only the sender's row is refreshed, so the sender must be a target with a non-null
			// id for the row to be found.
			refreshSessionItem(msg.sender);
		} else if (notification.matchesName("com.elmetia.notification.friend.delete")) {
			// the session is kept when a friend is deleted
		} else if (notification.matchesName(KTChatNotification.SESSION_CONTENT_CHANGED)) {
			refreshSessionItem((KTChatTarget)notification.payload);
		} else if (notification.matchesName(KTChatNotification.GET_MESSAGES_SUCCESS)) {
			// Only flags a reload. The request is sent later in onAllNotificationHandled.
			needsReload = true;
		} else if(notification.matchesName(KTChatNotification.USER_LOGOUT_SUCCESS)){
			KTChatLoginController controller = new KTChatLoginController(getContext());
			pushControllerInHorizontal(getContext(), controller);
		}
	}

	private void refreshSessionItem(KTChatTarget target) {
		// target must be non-null, because getId() is called before any check. An empty id or an
		// unbound listView means nothing is done.
		String id = target.getId();
		if (TextUtils.isEmpty(id) || listView == null ) {
			return;
		}
		ItemAdapter adapter = (ItemAdapter) listView.getAdapter();
		ListItem item = adapter == null ? null : adapter.getItemById(id);
		// Uses the existing row for this id when there is one. If there is none, for example when
		// the message comes from a peer with no session yet, the whole list is scheduled to be
		// fetched again instead.
		if (item != null) {
			// do refresh
			View v = PageUtils.findChildViewFor(listView, item);
			// Passes event 2 to the row along with the child view found for it, without rebuilding
			// the adapter.
			item.onEvent(2, 0, v);
		} else {
			needsReload = true;
		}
	}

	@Override
	public void onAction(ListItem item, int action, Object model) {
		// Action 2 opens the conversation, passing the model under "target". Actions 1 and 3 both
		// open the session menu.
		switch (action) {
		case 2:	
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("target", model);
			KTChatController controller = new KTChatController(this.getContext(), null, params);
			pushController(controller);
			break;
		case 1:
		case 3:
			showSessionMenu(model);
			break;

		default:
			break;
		}
	}

	/**
	 * The application context from ElmeTiaCore is cast to Activity, so it must be one. Deleting a
	 * session calls deleteSession with true, updates the new-message status through KTChatHelper,
	 * and then requests the list so the deleted row disappears. Cancelling does nothing.
	 */
	private void showSessionMenu(final Object model) {
		MenuDialogHelper.showMenuFromLayout((Activity) ElmeTiaCore.getContext(), getView(), MenuIds.chat_session, new MenuDialog.Listener() {

			@Override
			public void onItemClick(MenuDialog dialog, MenuItem item) {
				if (item.getItemId() == ViewIds.delete_session) {
					KTChat.deleteSession(getContext(), (KTChatTarget)model, true);
					KTChatHelper.updateNewStatus(getContext());
					requestSessionList();
				}
			}

			@Override
			public void onCancel(MenuDialog dialog) {
			}
		});
	}

	@Override
	public void onAllNotificationHandled() {
		if (needsReload) {
			needsReload = false;
			requestSessionList();
		}
	}

}
