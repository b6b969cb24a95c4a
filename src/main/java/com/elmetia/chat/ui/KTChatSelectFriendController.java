/*
 * Lists the signed-in user's chat-enabled friends sorted by the pinyin of their nicknames, filters
 * them by nickname on request, and opens a chat with the friend picked. After onViewCreated,
 * initViews calls loadFriendList, which starts a network request. The request's callback posts
 * message 0 to the handler. handleMessage then runs updateFriendList to fill groups and calls
 * showList, which builds FriendCell rows through buildItems and installs a fresh ItemAdapter.
 * Typing only reveals a search button; clicking it filters into a separate map, and clearing the
 * text restores the full list. Row actions come back through onAction.
 */
package com.elmetia.chat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.DisplayUtil;
import com.lanvotec.util.KTLog;
import com.elmetia.addfriends.api.NearbyApi;
import com.elmetia.chat.KTChatHelper;
import com.elmetia.chat.KTChatUser;
import com.elmetia.cell.FriendCell;
import com.elmetia.controller.BaseController;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.EventTracker;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.forum.JSONModel;
import com.elmetia.forum.Paginator;
import com.elmetia.forum.User;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.PinyinUtils;
import com.elmetia.tools.ToolUtils;
import com.elmetia.widget.ButtonTouchListener;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * TextWatcher drives the search box state, and ViewActionListener receives the actions of each
 * FriendCell row, which is built with this controller as its listener.
 */
public class KTChatSelectFriendController extends BaseController implements TextWatcher, ViewActionListener {

	private ListView							listView;

	/**
	 * Only friendListKey is ever stored in this map; search results go into a temporary map that
	 * filterFriends builds. The map is recreated on each loadFriendList and set to null in
	 * onDestroy.
	 */
	private HashMap<String, ArrayList<JSONModel>>	groups;

	private final String						friendListKey = "friendlist";

	private final String						searchListKey = "searchlist";

	private TextView 							hintView;

	private ImageView 							clearButton;
	
	private EditText 							searchInput;
	
	private ImageView 							emptyIcon;
	
	private LinearLayout 						friendLayout;
	
	private LinearLayout 						searchLayout;

	/**
	 * Four notification names are registered, but handleNotification acts only on the
	 * logout-success name.
	 */
	public KTChatSelectFriendController(Context context, Intent intent) {
		super(context, intent);
		NotificationCenter.addObserver(this, "com.elmetia.notification.friend.ui.clear.newrequests");
		NotificationCenter.addObserver(this, "com.elmetia.notification.friend.delete");
		NotificationCenter.addObserver(this, "com.elmetia.newmsgstatus.changed");
		setNavigationContentManager(EventTracker.getNavigationContentManager());
		NotificationCenter.addObserver(this, "elmetia.notification.chat.user.logout.success");

	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.kt_chat_select_friend;
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		// This looks up the sub-views, starts loading friends and wires the
		// events. It must run after super.onViewCreated, because it reads getView(), and before
		// addFooterView, because it assigns listView.
		initViews();
		Activity activity = (Activity) this.getContext();
		view = activity.getLayoutInflater().inflate(LayoutIds.kt_list_footer, null);
		TextView textTV = (TextView) view.findViewById(ViewIds.footer_text);
		textTV.setText(context.getString(StringIds.friend_list_footer));
		listView.addFooterView(view);
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarFactory.LoaderOptions options = new TitleBarFactory.LoaderOptions();
		options.title = context.getString(StringIds.select_friend_title);
		options.showBackButton = true;
		return TitleBarFactory.createNavBar(context, this, options);
	}
	
	/**
	 * Message 0 carries the Paginator posted by the friend-request callback. The isDestroyed check
	 * keeps it from touching views that onDestroy set to null. Every visibility here is keyed off
	 * hasFriends after the update: with no chat-active friend, the list and both layouts are
	 * hidden and the empty icon is shown.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (isDestroyed()) {
			return false;
		}
		switch (msg.what) {
		case 0:
			updateFriendList((Paginator) msg.obj);
			listView.setVisibility(hasFriends() ? View.VISIBLE: View.GONE);
			showList(groups, false);
			friendLayout.setVisibility(hasFriends() ? View.VISIBLE : View.GONE);
			searchLayout.setVisibility(hasFriends() ? View.VISIBLE : View.GONE);
			emptyIcon.setVisibility(hasFriends() ? View.GONE : View.VISIBLE);
			break;
		default:
			break;
		}
		return super.handleMessage(msg);
	}
	
	/**
	 * updateFriendList never stores an empty list, so this returns false whenever no friend had
	 * chatActive set, as well as before any data has arrived.
	 */
	protected boolean hasFriends() {
		if (null != groups) {
			ArrayList<JSONModel> list = groups.get(friendListKey);
			return (null != list) && !list.isEmpty();
		}
		return false;
	}

	private void initViews() {
		findSubView();
		setValue();
		setEvent();
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
	}

	/**
	 * The text listener is removed before searchInput is set to null; afterwards the request
	 * callback and handleMessage return early through isDestroyed.
	 */
	@Override
	public void onDestroy(Context context) {
		searchInput.removeTextChangedListener(this);
		clearButton = null;
		groups = null;
		listView = null;
		hintView = null;
		searchInput = null;
		emptyIcon = null;
		super.onDestroy(context);
	}

	/**
	 * updateHint(true) sets the search label and shows the hint, and the next line hides it at
	 * once, so the search button stays hidden until text is typed.
	 */
	public void findSubView() {
		listView = (ListView) this.getView().findViewById(ViewIds.friend_list);
		PageUtils.clearFocusOnScroll(listView);
		hintView = (TextView) this.getView().findViewById(ViewIds.search_hint);
		clearButton = (ImageView) this.getView().findViewById(ViewIds.search_clear);
		searchInput = (EditText) getView().findViewById(ViewIds.search_input);
		updateHint(true);
		hintView.setVisibility(View.GONE);
		friendLayout = (LinearLayout) this.getView().findViewById(ViewIds.friend_layout);
		searchLayout = (LinearLayout) this.getView().findViewById(ViewIds.search_layout);
		emptyIcon = (ImageView) this.getView().findViewById(ViewIds.empty_icon);
	}

	public void setValue() {
		loadFriendList();
	}

	public void setEvent() {
		final Activity activity = (Activity) this.getContext();
		hintView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// getCurrentFocus can be null when no view has focus, so the keyboard is hidden
				// only when something is focused.
				if (activity.getCurrentFocus() != null) {
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
				}
				String keyword = searchInput.getText().toString();
				filterFriends(keyword);
			}
		});
		hintView.setOnTouchListener(new ButtonTouchListener());

		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text triggers afterTextChanged, which hides the clear button and
				// the hint and restores the full friend list.
				searchInput.setText("");
				DisplayUtil.hideKeyboard(KTChatSelectFriendController.this.getView());
			}
		});
		searchInput.addTextChangedListener(this);

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * Filtering does not run on each keystroke. Non-empty text only shows the clear button and the
	 * search button, and filterFriends waits for a click on hintView.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if (searchInput.getText().toString().length() == 0) {
			clearButton.setVisibility(View.INVISIBLE);
			hintView.setVisibility(View.GONE);
			showFriendList();
			DisplayUtil.hideKeyboard(getView());
		}
		else {
			clearButton.setVisibility(View.VISIBLE);
			updateHint(true);
		}
	}

	/**
	 * true shows the search label as a visible button; false sets the default text and hides it.
	 * Nothing is done if hintView is null, as it is after onDestroy.
	 */
	private void updateHint(boolean isSearch) {
		Context context = this.getContext();
		if (null != hintView) {
			if (isSearch) {
				String str = context.getString(StringIds.search);
				hintView.setText(str);
				hintView.setVisibility(View.VISIBLE);
			}
			else {
				String str = context.getString(StringIds.search_hint_default);
				hintView.setText(str);
				hintView.setVisibility(View.GONE);
			}
		}
	}

	private void showFriendList() {
		showList(groups, false);
	}

	/**
	 * A match is a case-sensitive substring test with indexOf: for example, "an" matches "Jan" but
	 * not "Anna". An empty keyword matches every friend. When nothing matches, a toast appears and
	 * the list is still replaced with an empty one. groups must be non-null, which loadFriendList
	 * ensures.
	 */
	private void filterFriends(String keyword) {
		HashMap<String, ArrayList<JSONModel>> searchFriends = new HashMap<String, ArrayList<JSONModel>>();
		ArrayList<JSONModel> searchList = new ArrayList<JSONModel>();
		if (groups.get(friendListKey) != null) {
			for (JSONModel m : groups.get(friendListKey)) {
				if (((User) m).nickname.indexOf(keyword) != -1) {
					searchList.add((User) m);
				}
			}
		}
		if (searchList.size() == 0) {
			ToolUtils.showToast(StringIds.search_no_result);
		}
		searchFriends.put(searchListKey, searchList);
		showList(searchFriends, true);
	}

	/**
	 * Only users with chatActive are kept. If the page has no items, or none is active, the method
	 * returns without storing anything, so groups stays as loadFriendList left it and hasFriends
	 * reports false.
	 */
	private void updateFriendList(Paginator data) {
		KTLog.v("KTChatSelectFriendController", "updateView4FriendList");
		ArrayList<JSONModel> items = data.getItems();
		if (items == null || items.isEmpty()) {
			return;
		}
		ArrayList<JSONModel> sortedItems = new ArrayList<JSONModel>();
		Iterator<JSONModel> it = items.iterator();
		while (it.hasNext()) {
			User user = (User) it.next();
			if(user.chatActive){
				sortedItems.add(user);
			}
		}
		if (null == sortedItems || sortedItems.isEmpty()) {
			return;
		}
		sortByPinyin(sortedItems);
		groups.put(friendListKey, sortedItems);
	}

	/**
	 * groups is reset before the login check, so a later hasFriends or filterFriends call sees an
	 * empty map rather than null even when the request is skipped.
	 */
	protected void loadFriendList() {
		groups = new HashMap<String, ArrayList<JSONModel>>();
		if (!PageUtils.requireLogin(this)) {
			return;
		}
		KTLog.v("KTChatSelectFriendController", "getListData");
		showLoading();
		int tag = NearbyApi.requestFriends(new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
				if (isDestroyed()) {
					return;
				}
				// Loading is hidden on success and failure alike. On failure only an error is
				// shown, and the list keeps its current contents.
				hideLoading();
				Handler handler = getHandler();
				if (success) {
					Paginator pagination = (Paginator) successObj;
					// The result goes through the handler as message 0 instead of being applied
					// here; handleMessage does the list update and the visibility changes.
					handler.sendMessage(handler.obtainMessage(0, pagination));
				}
				else {
					PageUtils.showError(failureObj);
				}				
			}
		});
		// The returned tag is handed to the base class with addRequestTag.
		addRequestTag(tag);
	}

	/**
	 * Returns null when the view is gone, and an empty list when the chosen key has no users.
	 * isSearch selects searchListKey or friendListKey, and each User is wrapped in a FriendCell in
	 * list order.
	 */
	private ArrayList<ListItem> buildItems(HashMap<String, ArrayList<JSONModel>> groups, boolean isSearch) {
		if (getView() == null) {
			return null;
		}	
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		if(isSearch){
			ArrayList<JSONModel> searchList = groups.get(searchListKey);
			if (searchList == null || searchList.size() == 0) {
				return items;
			}
			Iterator<JSONModel> it = searchList.iterator();
			while (it.hasNext()) {
				User user = (User) it.next();
				FriendCell item = new FriendCell(this, user);
				items.add(item);
			}
		}else{
			ArrayList<JSONModel> friendList = groups.get(friendListKey);
			if (friendList == null || friendList.size() == 0) {
				return items;
			}
			Iterator<JSONModel> it = friendList.iterator();
			while (it.hasNext()) {
				User user = (User) it.next();
				FriendCell item = new FriendCell(this, user);
				items.add(item);	
			}
		}		
		return items;
	}

	/**
	 * Each comparison converts both nicknames to pinyin and falls back to the raw nickname when
	 * toPinyin returns null. Collator.getInstance uses the default locale, so the order follows
	 * that locale's collation rules.
	 */
	private void sortByPinyin(ArrayList<JSONModel> list) {
		final Collator instance = Collator.getInstance();
		Collections.sort(list, new Comparator<Object>() {
			@Override
			public int compare(Object obj1, Object obj2) {
				String ret1 = PinyinUtils.toPinyin(((User) obj1).nickname);
				String ret2 = PinyinUtils.toPinyin(((User) obj2).nickname);
				if (ret1 == null) {
					ret1 = ((User) obj1).nickname;
				}
				if (ret2 == null) {
					ret2 = ((User) obj2).nickname;
				}
				return instance.compare(ret1, ret2);
			}
		});
	}

	/**
	 * Each call builds a new ItemAdapter that replaces the previous one, so the full list and the
	 * search results never share an adapter.
	 */
	private void showList(HashMap<String, ArrayList<JSONModel>> models, boolean isSearch) {
		ItemAdapter adapter = new ItemAdapter(getContext(), listView, buildItems(models, isSearch));
		listView.setAdapter(adapter);
	}

	@Override
	public int[] viewsHasClickEvent() {
		return null;
	}

	public void onClick(View view) {
	}

	/**
	 * Logout success pushes the chat login page; the other registered names reach this method but
	 * change nothing.
	 */
	@Override
	protected void handleNotification(NotificationData notification) {
		if (notification.matchesName("elmetia.notification.chat.user.logout.success")) {
			KTChatLoginController controller = new KTChatLoginController(getContext());
			pushControllerInHorizontal(getContext(), controller);
		}
	}

	@Override
	public int[] adapterViewIds() {
		return new int[] { ViewIds.friend_list, };
	}

	/**
	 * Action 1 opens the profile for obj. Action 2 copies the User into a KTChatUser, passes it as
	 * "target" to a new KTChatController, pushes that controller and then closes this selector.
	 * Other action codes are ignored.
	 */
	public void onAction(ListItem adapter, int action, Object obj) {
		switch (action) {
		case 1:
			PageUtils.openUserProfile(this, obj);
			break;
		case 2:
			User user = (User) obj;
			KTChatUser chatUser = new KTChatUser();
			KTChatHelper.copyProfileToChatUser(user, chatUser);
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("target", chatUser);
			KTChatController controller = new KTChatController(getContext(), null, params);
			pushController(controller);
			close(getContext(), null, null);
			break;
		default:
			break;
		}
	}

}
