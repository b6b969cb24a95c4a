/*
 * Shows the chat users the current user has blocked and lets them unblock one or open a profile.
 * The constructor registers for the block-list and unblock notifications. onViewCreated binds the
 * views and asks KTChat for the list. When the list arrives, the handler switches between the list
 * and the empty view, then refreshes the users' profiles through KTChatHelper. Only after that
 * refresh does it sort the users by pinyin nickname and fill the ListView with ChatTargetCell
 * rows. Row actions either confirm an unblock, whose success fetches the whole list again, or push
 * a ProfileController.
 */
package com.elmetia.chat.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.elmetia.cell.ChatTargetCell;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatHelper;
import com.elmetia.chat.KTChatNotification;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.chat.KTChatUser;
import com.elmetia.controller.BaseController;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.forum.User;
import com.elmetia.open.KTError;
import com.elmetia.profile.ProfileController;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.PinyinUtils;
import com.elmetia.tools.ToolUtils;
import com.elmetia.ui.DialogHelper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class KTChatBlockedUsersController extends BaseController implements ViewActionListener {

	/**
	 * These views are bound in findSubView. handleNotification dereferences all three, so the
	 * block-list notifications must arrive after onViewCreated has run.
	 */
	private ListView		listView;
	private LinearLayout	emptyView;
	private ImageView		emptyImage;

	public KTChatBlockedUsersController(Context context, Intent intent) {
		super(context, intent);
		NotificationCenter.addObserver(this, KTChatNotification.UNBLOCK_USER_SUCCESS);
		NotificationCenter.addObserver(this, KTChatNotification.UNBLOCK_USER_FAILED);
		NotificationCenter.addObserver(this, KTChatNotification.GET_BLOCKLIST_SUCCESS);
		NotificationCenter.addObserver(this, KTChatNotification.GET_BLOCKLIST_FAILED);
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.chat_blocked_users;
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		initViews();
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarFactory.LoaderOptions options = new TitleBarFactory.LoaderOptions();
		options.title = context.getString(StringIds.blocked_users_title);
		options.showBackButton = true;

		View titleBar = TitleBarFactory.createNavBar(context, this, options);
		return titleBar;
	}

	/**
	 * findSubView runs before setValue, so the views are bound before the request it sends can
	 * produce a notification.
	 */
	private void initViews() {
		findSubView();
		setValue();
		setEvent();
	}

	@Override
	public void onResume(Context context) {		
		super.onResume(context);
		
	}

	@Override
	public void onDestroy(Context context) {
		// Only listView and emptyImage are released here. emptyView keeps its reference.
		listView = null;
		emptyImage = null;
		super.onDestroy(context);
	}

	public void findSubView() {
		listView = (ListView) getView().findViewById(ViewIds.blocked_users_list);
		PageUtils.clearFocusOnScroll(listView);
		emptyView = (LinearLayout) getView().findViewById(ViewIds.blocked_users_empty);
		emptyImage = (ImageView) getView().findViewById(ViewIds.blocked_users_image);
	}

	public void setValue() {
		loadBlockedList();
	}

	public void setEvent() {
	}

	/**
	 * Nothing is returned. The result comes back as GET_BLOCKLIST_SUCCESS or GET_BLOCKLIST_FAILED,
	 * and the same request is sent again after each successful unblock.
	 */
	protected void loadBlockedList() {
		KTChat.requestBlockedList(getContext());
	}

	/**
	 * Sorts the caller's list in place before wrapping it, so the list carried by the notification
	 * is reordered too. Each model becomes one ChatTargetCell that reports its actions to this
	 * controller.
	 */
	private ArrayList<ListItem> buildItems(final List<KTChatTarget> models) {
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		sortModels(models);
		for (KTChatTarget model : models) {
			ChatTargetCell item = new ChatTargetCell(this, model);
			items.add(item);
		}
		return items;
	}

	/**
	 * The comparator casts both sides to KTChatUser, so every element must be a KTChatUser or the
	 * sort throws ClassCastException. When PinyinUtils returns null for a nickname, the raw
	 * nickname is compared instead. The default-locale Collator then orders the two strings, for
	 * example "alice" before "bob".
	 */
	private void sortModels(List<KTChatTarget> models) {
		final Collator instance = Collator.getInstance();
		Collections.sort(models, new Comparator<Object>() {

			@Override
			public int compare(Object lhs, Object rhs) {
				String nicknamePinyin0 = PinyinUtils.toPinyin(((KTChatUser) lhs).nickname);
				String nicknamePinyin1 = PinyinUtils.toPinyin(((KTChatUser) rhs).nickname);

				if (nicknamePinyin0 == null) {
					nicknamePinyin0 = ((KTChatUser) lhs).nickname;
				}
				if (nicknamePinyin1 == null) {
					nicknamePinyin1 = ((KTChatUser) rhs).nickname;
				}

				return instance.compare(nicknamePinyin0, nicknamePinyin1);
			}
		});
	}

	/**
	 * A new adapter is built each time, so the previous rows are replaced rather than merged.
	 */
	private void updateAdapter(ArrayList<ListItem> items) {
		ItemAdapter adapter = new ItemAdapter(getContext(), listView, items);
		listView.setAdapter(adapter);
	}

	@Override
	public int[] viewsHasClickEvent() {
		// Returning null means no view of this layout is wired to onClick.
		return null;
	}

	public void onClick(View v) {

	}

	@Override
	protected void handleNotification(NotificationData notification) {
		super.handleNotification(notification);
		
		if (notification.matchesName(KTChatNotification.GET_BLOCKLIST_SUCCESS)) {
			final List<KTChatTarget> users = (List<KTChatTarget>) notification.payload;

			// A null or empty list shows the empty view and hides the image. A non-empty list
			// shows the list and the image. Either way, the profile update below still runs.
			if (users == null || users.isEmpty()) {
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				emptyImage.setVisibility(View.GONE);
			} else {				
				listView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
				emptyImage.setVisibility(View.VISIBLE);
			}

			// update user profile
			showLoading();
			// The callback runs on the main looper, so it may touch the views. Every message first
			// hides the loading indicator. what 3 builds rows from the same users list, and what 4
			// carries a KTError whose description is toasted. Any other value only hides the
			// loading indicator.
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
		} else if (notification.matchesName(KTChatNotification.GET_BLOCKLIST_FAILED)) {
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			emptyImage.setVisibility(View.GONE);
		} else if (notification.matchesName(KTChatNotification.UNBLOCK_USER_SUCCESS)) {
			// After an unblock succeeds, the full list is requested again rather than one row
			// being removed.
			loadBlockedList();
		} else if (notification.matchesName(KTChatNotification.UNBLOCK_USER_FAILED)) {
			ToolUtils.showToast(StringIds.operation_failed);
		} 
	}

	@Override
	public int[] adapterViewIds() {
		return new int[] { ViewIds.blocked_user_item };
	}

	/**
	 * The message resource goes through formatPlaceholders and then String.format with the
	 * target's display name. Confirming casts obj to KTChatUser and sends the unblock request,
	 * whose outcome comes back as UNBLOCK_USER_SUCCESS or UNBLOCK_USER_FAILED.
	 */
	private void showUnblockDialog(final Object obj) {
		String format = String.format(
				ToolUtils.formatPlaceholders(ElmeTiaCore.getContext().getString(StringIds.unblock_user_message)), 
				((KTChatTarget)obj).displayName());
		DialogHelper.showMessageDialogWithIds(this.getContext(), ElmeTiaCore.getContext().getString(StringIds.unblock_user_title),
			format, StringIds.confirm, StringIds.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					KTChat.unblockUser(getContext(), (KTChatUser) obj);
				}
			}, true);
	}

	@Override
	public void onAction(ListItem item, int action, Object obj) {
		// Action 1 asks to confirm an unblock, and action 2 opens the profile. Other actions are
		// ignored.
		switch (action) {
		case 1:
			showUnblockDialog(obj);
			break;
			
		case 2:
			openUserProfile((KTChatTarget)obj);
			break;
		default: break;
		}
	}
	
	
	/**
	 * Only userId is set on the User, taken from getId(), which for a KTChatUser is the username.
	 * It is passed under the "model" key.
	 */
	private void openUserProfile(KTChatTarget chatTarget) {		
		HashMap<java.lang.String,java.lang.Object> params = new HashMap<java.lang.String, java.lang.Object>();
		User targetUserModel = new User();  
		targetUserModel.userId = chatTarget.getId();
		params.put("model", targetUserModel);
		ProfileController controller = new ProfileController(ElmeTiaCore
				.getContext(), null, params);
		pushControllerInHorizontal(ElmeTiaCore.getContext(), controller);
	}

}
