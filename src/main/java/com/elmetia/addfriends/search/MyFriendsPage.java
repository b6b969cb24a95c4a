/*
 * Shows the logged-in user's friend list with a local nickname search and a banner for pending
 * friend requests. Loads flow through the controller's Handler. loadFriendList either replays a
 * Paginator passed in the constructor params or fetches friends from NearbyApi, then posts message
 * 0. handleMessage stores the list and, unless a search is pending, fetches friend requests, which
 * come back as message 2 and drive the display. With neither friends nor requests, NoFriendsPage
 * is pushed instead. Otherwise the list is rebuilt and the banner shows the count and avatars of
 * requests not yet seen, measured against the count saved through Tools.
 */
package com.elmetia.addfriends.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.util.DisplayUtil;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.Persistence;
import com.elmetia.addfriends.SearchState;
import com.elmetia.addfriends.api.NearbyApi;
import com.elmetia.cell.FriendCell2;
import com.elmetia.cell.ImageCell;
import com.elmetia.cell.TitleCell;
import com.elmetia.controller.BaseController;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.EventTracker;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.forum.FriendRequest;
import com.elmetia.forum.JSONModel;
import com.elmetia.forum.Paginator;
import com.elmetia.forum.User;
import com.elmetia.login.KTLoginManager;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.ToolUtils;
import com.elmetia.tools.Tools;
import com.elmetia.widget.ButtonTouchListener;
import com.elmetia.widget.HorizontalListView;

import java.util.ArrayList;
import java.util.HashMap;

public class MyFriendsPage extends BaseController implements TextWatcher, ViewActionListener
{	
	/**
	 * Keys into friendGroups. The first holds the full friend list and the second holds only
	 * search matches.
	 */
	private final String		friendListKey				= "friendlist";
	private final String		searchKey					= "search";
	
	private ListView 			listView;	
	private LinearLayout 		headerLayout;
	private LinearLayout 		footerLayout;
	private RelativeLayout 		requestsLayout;
	private EditText 			searchInput;
	private ImageView 			clearButton;
	private TextView 			requestCountText;
	private TextView 			searchButton;
	
	/**
	 * Caps the avatars shown by showRequestGallery. Both orientations set it to 5.
	 */
	private int 			maxGalleryItems;
	/**
	 * Last request total from the server. onResume compares it with the saved count.
	 */
	private int 			requestCount;
	
	private ArrayList<JSONModel> 	friendRequests;
	
	private Paginator 						pagination;
	/**
	 * Created fresh by each loadFriendList call. It must exist before message 0 is handled,
	 * because onFriendListLoaded writes into it.
	 */
	private HashMap<String, ArrayList<JSONModel>>		friendGroups;
	
	private ItemAdapter				requestGalleryAdapter;
	
	public MyFriendsPage(Context context2, Intent bundle, HashMap<String, Object> paramObjects) {
		super(context2, bundle);
		NotificationCenter.addObserver(this, "com.elmetia.notification.friend.ui.clear.newrequests");
        NotificationCenter.addObserver(this, "com.elmetia.notification.friend.delete");
        NotificationCenter.addObserver(this, "com.elmetia.newmsgstatus.changed");
		// A preloaded Paginator is only taken when no search is pending. loadFriendList consumes
		// it once.
		if(!SearchState.isActive() && paramObjects != null){
			pagination = (Paginator)paramObjects.get("pagination");
		}
		
		// Assumes the core context is an Activity, or the cast throws.
		boolean isPortrait = ((Activity)ElmeTiaCore.getContext()).getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		maxGalleryItems = isPortrait? 5 : 5;
		
		setNavigationContentManager(EventTracker.getNavigationContentManager());
	}
	
	@Override
	protected int getLayoutId() {
		return LayoutIds.my_friends_page;
	}
	
	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		setupUi();
	}
	
	// Opens the friend search page instead when a search is pending
	private boolean openPendingSearchPage() {
		// The state is reset before the push, so the search page opens only once per pending
		// search.
		if(SearchState.isActive()){
			SearchState.reset();
			Context ctx = ElmeTiaCore.getContext();
			FriendSearchController ctlr = new FriendSearchController(ctx, new Intent());
			pushController(ctlr);
			return true;
		}
		
		else return false;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		if (isDestroyed()) {
			return false;
		}
		
		// Message codes: 0 means the friend list arrived, 2 means friend requests arrived, and 4
		// hides the loading indicator. Every message also reaches the base handler.
		switch(msg.what) {			
			case 0:				
				onFriendListLoaded((Paginator) msg.obj);
				
				// Requests are fetched only after the list is stored. This lets isNoFriendsState
				// in onFriendRequestsLoaded see both.
				if(!SearchState.isActive()) {
					loadFriendRequests();
				}
				break;
			
			case 2:				
				onFriendRequestsLoaded((Paginator) msg.obj);
				break;
			
			case 4:
				hideLoading();
				break;
		}
		return super.handleMessage(msg);
	}
	
	protected boolean hasFriends() {
		if (friendGroups != null){
			ArrayList<JSONModel> list = friendGroups.get(friendListKey);
			return (list != null && !list.isEmpty());	
		}
		else
			return false;
	}
	
	protected boolean hasFriendRequests() {
		return (friendRequests != null && !friendRequests.isEmpty());
	}
	
	private boolean isNoFriendsState() {
		return !hasFriends() && !hasFriendRequests();
	}
	
	private void setupUi() {
		findViews();
		reloadData();
		bindListeners();
	}
	
	@Override
    public void onResume(Context context) {
        super.onResume(context);
        
        // When a pending search already pushed another page, the count check below is skipped.
        if(openPendingSearchPage())
        	return;
        
        // The check only runs after a non-zero total has been seen. For example, requestCount 3
        // with a saved count of 3 does nothing, while a saved count of 0 sets requestCount to 0
        // and reloads.
        if(requestCount != 0) {
	        int savedNum = Tools.getFriendRequestNum(context);
	        if (requestCount != savedNum) {
	        	requestCount = savedNum;
	    		reloadData();
	    	}
        }
    }
	
	@Override
	public void onDestroy(Context context) {
		// The watcher is removed before searchInput is nulled below.
		searchInput.removeTextChangedListener(this);
		
		pagination = null;
		clearButton = null;
		requestGalleryAdapter = null;
		friendRequests = null;
		friendGroups = null;
		listView = null;
		headerLayout = null;
		requestsLayout = null;
		requestCountText = null;
		searchButton = null;
		searchInput = null;
		SearchState.reset();
		super.onDestroy(context);
	}
	
	public void findViews() {
		listView = (ListView) getView().findViewById(ViewIds.friend_list);
		PageUtils.clearFocusOnScroll(listView);
		headerLayout = (LinearLayout) getView().findViewById(ViewIds.header_layout);
		requestsLayout = (RelativeLayout) getView().findViewById(ViewIds.new_requests_layout);
		requestCountText = (TextView) getView().findViewById(ViewIds.new_requests_count);
		searchButton = (TextView) getView().findViewById(ViewIds.search_button);
		clearButton = (ImageView) getView().findViewById(ViewIds.search_clear_button);
		searchInput = (EditText) getView().findViewById(ViewIds.search_input);
		// Makes the search button visible and sets its label. The next line hides it again, so the
		// button starts hidden until text is typed.
		updateSearchHint(true);
		searchButton.setVisibility(View.GONE);
		footerLayout = (LinearLayout) getView().findViewById(ViewIds.footer_layout);
	}
	
	public void reloadData() {
		loadFriendList();
	}
	
	private void openFriendRequests() {
		// Stores the current total as the seen count. The next comparison then finds no new
		// requests, and the banner gives way to the plain entry.
		Tools.setFriendRequestNum(getContext(), requestCount);
		pushControllerInHorizontal(ElmeTiaCore.getContext(), new FriendRequestListPage(ElmeTiaCore.getContext(), new Intent()));
	}

	
	public void bindListeners() {
		final Activity activity = (Activity) getContext();
		OnClickListener requestListener = new OnClickListener() {
			public void onClick(View v) {
				openFriendRequests();
			}
		};
		
		getView().findViewById(ViewIds.friend_requests_entry).setOnClickListener(requestListener);
		requestsLayout.setOnClickListener(requestListener);
		requestsLayout.setOnTouchListener(new ButtonTouchListener());
		
		searchButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View view) {
				// getCurrentFocus can be null, so the keyboard is only hidden when some view has
				// focus.
				if (activity.getCurrentFocus() != null) {
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
				}
				
				String keyword = searchInput.getText().toString();
				searchFriends(keyword);
			}
		});
		searchButton.setOnTouchListener(new ButtonTouchListener());
		clearButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged with empty input, which restores the
				// full list.
				searchInput.setText("");
				DisplayUtil.hideKeyboard(getView());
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
	
	@Override
	public void afterTextChanged(Editable s) {
		// Empty input hides both buttons, redraws the full list from friendGroups and hides the
		// keyboard. Any text shows the clear button and the search button.
		if (searchInput.getText().toString().length() == 0) {
			clearButton.setVisibility(View.INVISIBLE);
			searchButton.setVisibility(View.GONE);
			refreshFriendList();
			DisplayUtil.hideKeyboard(getView());
		}
		else {	
			clearButton.setVisibility(View.VISIBLE);
			updateSearchHint(true);
		}
	}
	
	private void updateSearchHint(boolean isSearch) {
		String str = null;
		Context context = getContext();
		
		if(null != searchButton) {
			// true shows the search label with the button, and false sets the cancel label but
			// hides the button.
			if(isSearch) {
				str = context.getString(StringIds.search);
				searchButton.setText(str);
				searchButton.setVisibility(View.VISIBLE);
			}
			else {
				str = context.getString(StringIds.search_cancel);
				searchButton.setText(str);
				searchButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void refreshFriendList() {
		showItems(friendGroups, false);
	}
	
	/**
	 * The match is a case-sensitive substring test on nickname, so an empty keyword matches every
	 * friend. A toast is shown when nothing matches, but the empty result is still displayed,
	 * leaving the list with no title.
	 */
	private void searchFriends(String keyword) {
		HashMap<String, ArrayList<JSONModel>> searchFriends = new HashMap<String, ArrayList<JSONModel>>();
		ArrayList<JSONModel> friend = new ArrayList<JSONModel>();
		
		if (friendGroups.get(friendListKey) != null) {
			for (JSONModel model : friendGroups.get(friendListKey)) {
				if (((User)model).nickname.indexOf(keyword) != -1){
					friend.add((User)model);
				}
			}
		}
		
		if (friend.size() == 0)
			ToolUtils.showToast(StringIds.no_search_results);
		
		searchFriends.put(searchKey, friend);

		showItems(searchFriends, true);
	}

	// ---------------------------------------------------------------------------
	// Message Handlers
	// ---------------------------------------------------------------------------

	private void onFriendListLoaded(Paginator data) {
		KTLog.v("YpMyFirendsPage", "updateView4FriendList");
		// Replaces the full-list entry in the map created by loadFriendList.
		friendGroups.put(friendListKey, data.getItems());
	}

	private void onFriendRequestsLoaded(Paginator pagination) {
		KTLog.v("YpMyFirendsPage", "updateView4FriendRequests");
		friendRequests = pagination.getItems();

		boolean needShowNoFriendsPage = isNoFriendsState();
		// No friends and no requests push NoFriendsPage through the manager instead of drawing the
		// list.
		if (needShowNoFriendsPage) {
			if (isDestroyed()) {
				return;
			}
			NoFriendsPage controller = new NoFriendsPage(ElmeTiaCore.getContext(), new Intent());
            getManager().push(getContext(), controller, null, null);
		}

		else {
			showItems(friendGroups, false);
			
			int len = 0;
			int requestsNum = pagination.getTotal();
	        requestCount = requestsNum;
	        
			// Example: total 7 with 4 saved shows "3". Total 2 with 5 saved gives a negative
			// difference, so all 2 count as new. A total of 100 or more shows "N" instead of the
			// number.
			if(requestsNum > 0) {
				int savedRequestsNum = Tools.getFriendRequestNum(getContext());

				if (requestsNum != savedRequestsNum) {
					int newRequestsNum = requestsNum - savedRequestsNum;
					if (newRequestsNum < 0) {
						savedRequestsNum = 0;
						newRequestsNum = requestsNum;
					}

					int total = pagination.getTotal();
					String strTotal = String.valueOf(newRequestsNum);
					if(total >= 100) {
						strTotal = "N"; 
					}

					requestCountText.setText(strTotal);
					requestsLayout.setVisibility(View.VISIBLE);

					/*
					 * Friend-request banner shows the avatars of the
					 * most recent new requests
					 */
					ArrayList<JSONModel> requests = pagination.getItems();
					ArrayList<User> userList = new ArrayList<User>();
					int cnt = 0;
					// Takes avatars from the first min(new, 5) requests in returned order.
					// newRequestsNum is at least 1 here, so the break fires after at least one
					// avatar.
					len = Math.min(newRequestsNum, 5);
					for (JSONModel request : requests) {
						User user = new User();
						// Only the avatar URL is copied into a fresh User. Each item must be a
						// FriendRequest.
						user.headUrl = ((FriendRequest)request).user.headUrl;
						userList.add(user);
						if (++cnt >= len) {
							break;
						}
					}

					showRequestGallery(userList);
				}
				else {
					// Equal counts mean nothing new. The banner hides, and the plain entry shows
					// with a click that opens the list without saving the count.
					requestsLayout.setVisibility(View.GONE);
					if (getView() == null) {
						return;
					}
					View v = getView().findViewById(ViewIds.friend_requests_entry);
					v.setVisibility(View.VISIBLE);
					v.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							FriendRequestListPage controller = new FriendRequestListPage(ElmeTiaCore.getContext(), new Intent());
							pushControllerInHorizontal(ElmeTiaCore.getContext(), controller);
						}
					});
					v.setOnTouchListener(new ButtonTouchListener());
				}
			}
			else {
				// With zero requests both the banner and the entry are hidden.
				requestsLayout.setVisibility(View.GONE);
				if (getView() == null) {
					return;
				}
				getView().findViewById(ViewIds.friend_requests_entry).setVisibility(View.GONE);
			}
			
			// The footer appears only when the full friend list is non-empty.
			footerLayout.setVisibility(hasFriends() ? View.VISIBLE : View.GONE);
		}
	}

	// ---------------------------------------------------------------------------
	// Network Requests
	// ---------------------------------------------------------------------------

	protected void loadFriendList() {
		friendGroups = new HashMap<String, ArrayList<JSONModel>>();
		// A preloaded page is posted as message 0 and then nulled, so any later reload goes to the
		// network.
		if (pagination != null) {
			Handler handler = getHandler();
			Message msg = handler.obtainMessage(0, pagination);
			msg.sendToTarget();
			pagination = null;
			return;
		}	
		// When PageUtils.requireLogin returns false, no request is made and the list stays empty.
		if (!PageUtils.requireLogin(this)) {
			return;
		}

		KTLog.v("YpMyFirendsPage", "getListData");

		showLoading();

		int tag = NearbyApi.requestFriends(new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request,
					boolean success, Object successObj, Object failureObj) {
				if (isDestroyed()) { 
					return;
				}

				hideLoading();
				Handler handler = getHandler();
				if (success) {
					Paginator pagination = (Paginator)successObj;
					// Only success posts message 0. On failure, friend requests are never fetched.
					handler.sendMessage(handler.obtainMessage(0, pagination));

				}else {
					PageUtils.showError(failureObj);
				}
			}
		});
		addRequestTag(tag);
	}

	private void loadFriendRequests() {
		int tag = NearbyApi.queryFriendRequests(0, 20, 0L, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request,
					boolean success, Object successObj, Object failureObj) {

				// Message 4 is queued before the destroyed check, and handleMessage ignores it
				// after destruction. It runs 2 ms later, ahead of the result message posted with a
				// 10 ms delay.
				Handler handler = getHandler();
				handler.sendEmptyMessageDelayed(4, 2L);
				KTLog.v("YpMyFirendsPage", "get friendrequest complete");

				if (isDestroyed()) {
					return;
				}

				Paginator pagination = null;

				if (success) {
					KTLog.v("YpMyFirendsPage", "get friendrequest success");
					pagination = (Paginator)successObj;

					// Only success posts message 2. A failure leaves the banner as it was.
					handler.sendMessageDelayed(handler.obtainMessage(2, pagination), 10L);

				}else {
					PageUtils.showError(failureObj);
				}

			}
		});
		addRequestTag(tag);
	}

	// ---------------------------------------------------------------------------
	// Update Display
	// ---------------------------------------------------------------------------

	private ArrayList<ListItem> buildItems(HashMap<String, ArrayList<JSONModel>> groups, boolean isSearch) {
		// A null result is passed straight to the ItemAdapter by showItems.
		if (getView() == null) {
			return null;
		}

		/*
		 * Headers will only be added for groups having at least one item 
		 */
		ArrayList<ListItem> items = new ArrayList<ListItem>();

		// Search mode adds a title and the friend cells only when there is at least one match.
		if(isSearch) {
			ArrayList<JSONModel> list = groups.get(searchKey);
			
			
			if(list != null && list.size() != 0) {
				String titleString = getContext().getResources().getString(StringIds.search_results_title);

				TitleCell title = new TitleCell(titleString);
				items.add(title);
				
				for (JSONModel friend : list) {
					FriendCell2 item = new FriendCell2(this, (User) friend);
					items.add(item);
				}
			}
		}
		else {									
			ArrayList<JSONModel> alsoList = groups.get(friendListKey);
			
			if(alsoList != null && alsoList.size() != 0) {
				if(alsoList != null && alsoList.size() != 0) {
					// The title string is passed through ToolUtils.formatPlaceholders and then
					// formatted with the app label from getAppLabel.
					String titleString = String.format(ToolUtils.formatPlaceholders(getContext().getResources().getString(StringIds.friends_in_app_title)), getAppLabel(getContext()));
					TitleCell title = new TitleCell(titleString);
					items.add(title);
					
					for (JSONModel friend : alsoList) {
						FriendCell2 item = new FriendCell2(this, (User) friend);
						items.add(item);
					}
				}
			}
			
			else 	
				Persistence.loadStringWithDefault(getContext(), 
						"rms_community_datacache_type", 
						"rms_community_datacache_name_friendship_request_count" + KTLoginManager.getLoginUser().userId, "0");
		}
		
		return items;
	}

	private String getAppLabel(Context context) {
		PackageManager manager = context.getApplicationContext().getPackageManager();
	    ApplicationInfo appInfo = context.getApplicationInfo();
	    // getApplicationLabel returns a CharSequence, and the code casts it to String.
	    String label = (String) manager.getApplicationLabel(appInfo);
		return label;
	}
	
	private void showItems(HashMap<String, ArrayList<JSONModel>> models, boolean isSearch) {
		// A new adapter is built and set on every call, rather than updating the existing one.
		ItemAdapter adapter = new ItemAdapter(getContext(), (AdapterView)listView, buildItems(models, isSearch));
		listView.setAdapter(adapter);		
	}
	
	private void showRequestGallery(ArrayList<User> userModelList) {
		if (getView() == null) {
			return;
		}
		ArrayList<ListItem> friendRequestItemList = new ArrayList<ListItem>();
		if (userModelList != null) {
			int len = userModelList.size();
			// The list is capped at maxGalleryItems, so 8 users give 5 cells.
			len = len > maxGalleryItems ? maxGalleryItems : len;
			for (int i = 0; i < len; i++) {
				ImageCell tempItem = new ImageCell(userModelList.get(i));
				friendRequestItemList.add(tempItem);
			}
		}
		HorizontalListView friendRequestGallery =  (HorizontalListView) getView().findViewById(ViewIds.new_requests_gallery);
		requestGalleryAdapter = new ItemAdapter(getContext(), friendRequestGallery, friendRequestItemList);
		friendRequestGallery.setAdapter(requestGalleryAdapter);
		// Scrolls back to the first avatar, then tells the new adapter to redraw.
		friendRequestGallery.setSelection(0);
		requestGalleryAdapter.notifyDataSetChanged();
		requestGalleryAdapter.refresh();

		KTLog.d("YpMyFirendsPage","setFriendRequestGallery size=" + userModelList.size());
	}
	
	private void updateRequestBanner(boolean clearAll) {
    	// The banner is always hidden. clearAll hides the plain entry too, otherwise the entry is
    	// shown.
    	requestsLayout.setVisibility(View.GONE);
		View v = getView().findViewById(ViewIds.friend_requests_entry);
		v.setVisibility(clearAll ? View.GONE : View.VISIBLE);
	}
	
	@Override
	public int[] viewsHasClickEvent() {
		return new int[] {
			ViewIds.new_requests_button
		};
	}
	
	public void onClick(View view) {
		final int id = view.getId();
		
		// The only click id registered through viewsHasClickEvent. It opens the request list the
		// same way the banner does.
		if (ViewIds.new_requests_button == id) {
			openFriendRequests();
		}
	}

	@Override
	protected void handleNotification(NotificationData notification) {
		super.handleNotification(notification);
        if(notification.matchesName("com.elmetia.notification.friend.ui.clear.newrequests")) {
            // arg1 greater than 0 clears both the banner and the entry.
            updateRequestBanner(notification.arg1 > 0);
        } else if(notification.matchesName("com.elmetia.newmsgstatus.changed")) {
            if(4 == notification.arg1 && notification.arg2 > 0) {
            }
        }
    }
	
	@Override
	public int[] adapterViewIds() {
		return new int[] {
			ViewIds.friend_list
		};
	}
	
	public void onAction(ListItem item, int action, Object data) {
		switch (action) {
			// Action 1 passes the cell's data to PageUtils.openUserProfile. Other actions are
			// ignored.
			case 1:
				PageUtils.openUserProfile(this, data);
				break;
		}	
	}
	
}
