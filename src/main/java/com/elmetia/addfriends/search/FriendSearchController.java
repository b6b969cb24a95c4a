/*
 * Shows a checkable list of users: recommended users by default, or users matching a typed
 * keyword. The user checks users and sends them friend requests in one call. The constructor
 * registers for notifications and looks up SNS plugins. Creating the view runs findViews,
 * bindListeners and refresh in that order, and refresh loads the recommended list. Typing toggles
 * the list's headers and search mode. Both kinds of load pass their results through convertToItems
 * into showItems. Item checks reported to onAction fill selectedItems, which sets whether the
 * invite button is enabled; sendFriendRequests then sends those users and clears the selection.
 */
package com.elmetia.addfriends.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.util.DisplayUtil;
import com.elmetia.addfriends.api.NearbyApi;
import com.elmetia.cell.CheckableUserItem;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.RegionHelper;
import com.elmetia.core.page.BasePage;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.forum.BaseInfo;
import com.elmetia.forum.JSONModel;
import com.elmetia.forum.Paginator;
import com.elmetia.forum.User;
import com.elmetia.login.KTLoginManager;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.share.ShareOptions;
import com.elmetia.tools.ToolUtils;
import com.elmetia.tools.Tools;
import com.elmetia.widget.ButtonTouchListener;
import com.elmetia.widget.SharePopupWindow;

import java.util.ArrayList;

/**
 * Receives per-item actions through onAction and clicks through onClick, which only handles the
 * view ids listed in viewsHasClickEvent.
 */
public class FriendSearchController extends BasePage implements ViewActionListener {
	
	private ListView userListView;
	private TextView emptyTipView;
	private ImageView clearButton;
	private EditText searchInput;
	
	/**
	 * Three list headers, added in the order search, friend sources, invite. The friend sources
	 * header is removed while a keyword is typed, so the header count is 3 or 2, and the listeners
	 * use that count to tell which state the list is in.
	 */
	private ViewGroup searchHeaderView;
	private ViewGroup friendsHeaderView;
	private View inviteHeaderView;
	
	private boolean paused = false;
	/**
	 * Set when addHeaderViews adds the friend sources header; afterTextChanged re-adds that header
	 * only when this is true.
	 */
	private boolean friendsHeaderAdded = false;
	/**
	 * True after the search tip is tapped. loadData reads it to choose between a keyword search
	 * and the recommended list.
	 */
	private boolean searchMode;
	private final int searchPageSize = 20;
	
	/**
	 * The users recommended or searched.
	 */
	private ArrayList<JSONModel> users = null;
	
	private ItemAdapter adapter = null;
	
    /**
     * Checked items; while non-empty the invite button is enabled. Cleared when the recommended
     * list reloads and after a successful send; set to null in onDestroy.
     */
    private ArrayList<CheckableUserItem> selectedItems = new ArrayList<CheckableUserItem>();
    
    /**
     * True when at least one SNS plugin supports posting a status or requesting friends; it
     * decides whether the share button is shown and whether tapping it does anything.
     */
    private boolean hasSnsPlugins;
    
	public FriendSearchController(Context context, Intent intent) {
		super(context, intent);

		users = new ArrayList<JSONModel>();
		searchMode = false;

		NotificationCenter.addObserver(this, "elmetia.notification.account.login");
		NotificationCenter.addObserver(this, "com.elmetia.notification.friend.invitation.sent");
		NotificationCenter.addObserver(this, "com.elmetia.notification.friend.sns.invitation");

		// Region type 0 selects the "China" plugin set, any other type selects "International",
		// for both plugin lookups below.
		isChina = RegionHelper.getRegionType() == 0;
		ArrayList<KTPlugin> postPlugins = KTSNS.pluginsWithActionSupported(getContext(), 
				"postStatus", isChina?"China":"International");
		ArrayList<KTPlugin> requestPlugins = KTSNS.pluginsWithActionSupported(getContext(), 
				"requestFriends", isChina?"China":"International");
		hasSnsPlugins = (postPlugins != null && !postPlugins.isEmpty()) ||
				(requestPlugins != null && !requestPlugins.isEmpty());
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.friend_search_page;
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		initViews();
	}
	
	/**
	 * findViews must run first, because bindListeners and refresh use the views and headers it
	 * assigns.
	 */
	private void initViews() {
		findViews();
		bindListeners();
		refresh();
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarFactory.LoaderOptions opts = new TitleBarFactory.LoaderOptions();
		opts.showBackButton = true;
		opts.title = getContext().getResources().getString(StringIds.friend_search_title);

		opts.rightButtonText = getContext().getResources().getString(StringIds.friend_search_action);
		// Hides the keyboard and clears any typed text before closing. Clearing non-empty text
		// fires afterTextChanged, which restores the headers and exits search mode before the page
		// closes.
		opts.rightButtonListener = new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String text = searchInput.getText().toString();
				DisplayUtil.hideKeyboard(getView());
				if (text != null && !text.equals("")) {
					searchInput.setText("");
				}
				FriendSearchController.this.close(getContext(), null, null);
			}
		};

		return TitleBarFactory.createNavBar(context, this, opts);
	}

	public void findViews() {

		// The context is cast to Activity to get its inflater, so this page must be created with
		// an Activity context.
		LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
		userListView = (ListView) getView().findViewById(ViewIds.user_list);
		PageUtils.clearFocusOnScroll(userListView);
		
		searchHeaderView = (ViewGroup) inflater.inflate(LayoutIds.friend_search_header, null);
		friendsHeaderView = (ViewGroup) inflater.inflate(LayoutIds.friend_sources_header, null);
		inviteHeaderView = (ViewGroup) inflater.inflate(LayoutIds.friend_invite_header, null);
		
		
		View btnShareHeaderView = friendsHeaderView.findViewById(ViewIds.sns_share_button);
		btnShareHeaderView.setOnClickListener(this);
	
		// Without any SNS plugin the share button is removed from the layout (GONE), not just
		// hidden.
		if(hasSnsPlugins){
			btnShareHeaderView.setVisibility(View.VISIBLE);
		}else {
			btnShareHeaderView.setVisibility(View.GONE);
		}
		
		View btnNearByFriendsView = friendsHeaderView.findViewById(ViewIds.nearby_friends_button);
		btnNearByFriendsView.setOnClickListener(this);
		
		View btnContactsFriendsView = friendsHeaderView.findViewById(ViewIds.contacts_friends_button);
		btnContactsFriendsView.setOnClickListener(this);
		
		emptyTipView = (TextView) searchHeaderView.findViewById(ViewIds.search_tip);
		clearButton = (ImageView) searchHeaderView.findViewById(ViewIds.search_clear);
		searchInput = (EditText) searchHeaderView.findViewById(ViewIds.search_input);
		// showSearchTip sets the search prompt text and shows the tip, and the next line hides it
		// again, so the tip starts hidden with its text ready.
		showSearchTip(true);
		emptyTipView.setVisibility(View.GONE);
		selectedItems.clear();
		addHeaderViews();
	}
	
	/**
	 * A ListView shows headers in the order they were added. After this method the list has three
	 * headers, the state the count checks in bindListeners look for.
	 */
	private void addHeaderViews(){
		userListView.addHeaderView(searchHeaderView);
		friendsHeaderAdded = true;
		userListView.addHeaderView(friendsHeaderView);
		userListView.addHeaderView(inviteHeaderView);
	}

	/**
	 * Cancels any pending request before loading, so an earlier response does not arrive after the
	 * new load starts.
	 */
	public void refresh() {
		cancelLastRequest();
		loadRecommendedUsers();
	}

	public void bindListeners() {
		emptyTipView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DisplayUtil.hideKeyboard(getView());
				enterSearchMode();
			}
		});

		emptyTipView.setOnTouchListener(new ButtonTouchListener());

		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchInput.setText("");
				DisplayUtil.hideKeyboard(getView());
			}
		});
		searchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			// Empty text restores the default list; non-empty text only shows the tip, and the
			// search runs when the tip is tapped.
			@Override
			public void afterTextChanged(Editable s) {
				String text = searchInput.getText().toString();
				if (text.length() == 0) {
					// Search cleared: put the friend sources header back between the search and invite headers
					if(userListView.getHeaderViewsCount() == 2){
						userListView.removeHeaderView(inviteHeaderView);
						if(friendsHeaderAdded){
							userListView.addHeaderView(friendsHeaderView);
						}
						userListView.addHeaderView(inviteHeaderView);
						userListView.setAdapter(adapter);
					}
					clearButton.setVisibility(View.INVISIBLE);
					emptyTipView.setVisibility(View.GONE);
					// Leaving search mode cancels any search in flight and reloads the recommended
					// users.
					exitSearchMode();
					DisplayUtil.hideKeyboard(getView());
				} else {
					// Typing a keyword hides the friend sources header
					if(userListView.getHeaderViewsCount() == 3){
						userListView.removeHeaderView(friendsHeaderView);
						userListView.setAdapter(adapter);
					}
					clearButton.setVisibility(View.VISIBLE);
					// Shows the search tip so the user can tap it to run the search for the typed
					// keyword.
					showSearchTip(true);
				}
			}
		});
		
		searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					searchInput.setFocusable(true); 
					searchInput.setFocusableInTouchMode(true); 
					searchInput.requestFocus();
					searchInput.requestFocusFromTouch();
				}
			}
		});
		
		// Touching the field removes the friend sources header before anything is typed. Returning
		// false leaves the touch unconsumed, so the EditText still gets focus and the cursor.
		searchInput.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(userListView.getHeaderViewsCount() == 3){
					userListView.removeHeaderView(friendsHeaderView);
					userListView.setAdapter(adapter);
				}
				return false;
			}
		});
		
	}

	/**
	 * Only the search prompt is ever visible; the idle text is set but its view stays GONE.
	 */
	private void showSearchTip(boolean isSearch) {
		Context context = getContext();
		if (emptyTipView != null) {
			if (isSearch) {
				String txt = context.getString(StringIds.search_tip);
				emptyTipView.setText(txt);
				emptyTipView.setVisibility(View.VISIBLE);
			} else {
				String txt = context.getString(StringIds.search_idle_tip);
				emptyTipView.setText(txt);
				emptyTipView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Cancels the last request before switching modes, so a response from the mode being left is
	 * dropped.
	 */
	private void exitSearchMode() {
		cancelLastRequest();
		searchMode = false;
		loadRecommendedUsers();
	}

	private void enterSearchMode() {
		cancelLastRequest();
		searchMode = true;
		loadData();
	}

	@Override
	protected void bindAdapter(AdapterView adapterView) {
		super.bindAdapter(adapterView);
	}
	
	@Override
	protected void loadData() {
		
		// The search request sends the keyword, the current page, a fixed count of "200" and the
		// current total count, all as strings.
		if(searchMode) {
			final int page = getCurrentPage();
			long st = getTotalCount();
			int count = 200;
			
			showLoading();
			int tag = NearbyApi.searchUsers(searchInput.getText().toString(), page + "", "200", String.valueOf(st), new KTNetRequestListener() {

				public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
					// Callbacks can arrive after the page is destroyed, so they return before
					// touching any view.
					if(isDestroyed()) return;
					Paginator pag = null;
					hideLoading();
					if (success) {
						pag = (Paginator) successObj;
						if (pag != null) {
							
							// When the first page has no results, the invite button is disabled
							// and a toast is shown. The empty list still goes to showItems, which
							// replaces the list with an empty one.
							if (isFirstPage(page) && pag.getItems().size() == 0) {
								View view = getView();
								View load = view.findViewById(ViewIds.invite_button);
								load.setEnabled(false);
								ToolUtils.showToast(StringIds.no_search_results);
							}
							 
							ArrayList<JSONModel> items = pag.getItems();
							showItems(convertToItems(items), page);
						}
					} else {
						PageUtils.showError(failureObj);
					}
					
					// Runs on success and on failure; on failure pag is still null and the second
					// argument marks the load as failed.
					onPageLoaded(pag, !success, 200);
				}
			});

			addRequestTag(tag);
		} else {
			loadRecommendedUsers();
		}
	}
	
    private void loadRecommendedUsers() {
        // The do/while(false) lets each check break out and skip the request. If login is required
        // but missing, nothing loads; the login notification later calls loadData to load the
        // list.
        do {
            if (!PageUtils.requireLogin(this)) break;
            if (isDestroyed()) break;
            // The list is about to be replaced, so the old selection is dropped and the invite
            // button disabled to match.
            selectedItems.clear();

            View view = getView();
            View load = view.findViewById(ViewIds.invite_button);
            load.setEnabled(false);

            showLoading();
            int tag = NearbyApi.queryRecommendedFriends(20, new KTNetRequestListener() {
                public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj,
                        Object failureObj) {
                    Paginator pag = null;
                    if (isDestroyed()) return;
                    hideLoading();
                    if (success) {
                    	pag = (Paginator) successObj;
                        if (pag != null) {
                            ArrayList<JSONModel> items = pag.getItems();
                            showItems(convertToItems(items), 0);
                        }
                    } else
                        PageUtils.showError(failureObj);

                    onPageLoaded(pag, !success, 15);
                }
            });
            addRequestTag(tag);
        } while (false);
    }
    
    /**
     * The most recent batch passed to showItems.
     */
    ArrayList<ListItem> items;
    boolean isChina;
    
    /**
     * Also stores the raw models in the users field. A null list gives an empty result. Each model
     * is cast to User and wrapped as an unchecked item that reports its actions to this page; for
     * example, 3 users give 3 unchecked items.
     */
    private ArrayList<ListItem> convertToItems(ArrayList<JSONModel> users) {
        this.users = users; 
        int count = users == null ? 0 : users.size();
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (int i = 0; i < count; i++) {
            User user = (User) users.get(i);
            CheckableUserItem item = new CheckableUserItem(this, user, false);
            items.add(item);
        }
        return items; 
    }
    
    /**
     * The first page builds a new adapter over userListView. Later pages take the adapter already
     * bound to the list, append to it and refresh. Either way the adapter field ends up holding
     * the adapter in use, which the header listeners re-bind after changing headers.
     */
    private void showItems(ArrayList<ListItem> addItems, int page) {
    	
        items = addItems; 
        
        ListView listview = (ListView) getView().findViewById(ViewIds.user_list);
        if (isFirstPage(page)) {
			adapter = new ItemAdapter(getContext(), (AdapterView) userListView, addItems);
            userListView.setAdapter(adapter);
        } else {
            adapter = ItemAdapter.fromAdapterView((AdapterView) listview);
            adapter.addAll(addItems);
            adapter.refresh();
        } 
    }

    /**
     * Joins the selected users' ids with commas and drops the trailing comma: ids 12 and 34 give
     * "12,34," and then "12,34". The empty-selection check above means at least one id is always
     * sent.
     */
    private void sendFriendRequests() {
        if (!PageUtils.requireLogin(this)) return;
        if (selectedItems.isEmpty()) return;
        String ids = "";
        for (CheckableUserItem item : selectedItems) {
            ids += item.model.userId + ",";
        }
        if (ids.length() > 0) ids = ids.substring(0, ids.length() - 1);
        
        showLoading();
        int tag = NearbyApi.addFriends(ids, new KTNetRequestListener() {
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj,
                    Object failureObj) {
                if (isDestroyed()) return;
                hideLoading();
                if (success) {
                    View view = getView();
                    View load = view.findViewById(ViewIds.invite_button);
                    load.setEnabled(false);
                    ToolUtils.showToast(StringIds.friend_requests_sent);
                    // Each sent item gets event 1, the same event the invitation-sent notification
                    // applies. The selection is then cleared, matching the invite button disabled
                    // just above.
                    for (CheckableUserItem item : selectedItems) {
                        item.onEvent(1, 0, null);
                    }
                    selectedItems.clear();
                    adapter.refresh();
                } else
                    PageUtils.showError(failureObj);
            }
        });
        addRequestTag(tag);
    }
    
    /**
     * selectedItems becomes null here, so code that runs later relies on the isDestroyed checks in
     * the request callbacks.
     */
    @Override
    public void onDestroy(Context context) {
        if (selectedItems != null) {
            selectedItems.clear();
            selectedItems = null;
        }
        super.onDestroy(context);
    }
    
	@Override
	protected boolean shouldLoadMore() {
		return false;
	}


	@Override
	protected boolean shouldStopLoadingMore() {
		return false;
	}
	
	@Override
	public void onPause(Context context) {
		// Hides the keyboard before the page is paused, so it does not stay open over the next
		// screen.
		DisplayUtil.hideKeyboard(getView());
		super.onPause(context);
		paused = true;
	}
	
	@Override
	public void onResume(Context context) {
		super.onResume(context);
		paused = false;
	}
	
    @Override
    public void handleNotification(NotificationData notification) {
        super.handleNotification(notification);
        if (notification.matchesName("elmetia.notification.account.login")) {
        	// loadData falls back to the recommended list when not in search mode, so a login
        	// reloads whichever list is current.
        	loadData();
		} else if (notification.matchesName("com.elmetia.notification.friend.invitation.sent")) {
            // The payload is the User the invitation went to. Its row is found by userId, marked
            // with event 1 and removed from the selection, which also updates the invite button.
            // The cast assumes the row was built by convertToItems.
            User user = (User) notification.payload;
            if (user != null && userListView != null) {
                ItemAdapter adapter = ItemAdapter.fromAdapterView((AdapterView) userListView);
                if (adapter != null) {
                    ListItem item = adapter.getItemById(user.userId);
                    if (item != null) {
                        item.onEvent(1, 0, null);
                        removeSelectedItem((CheckableUserItem) item);
                        adapter.refresh();
                    }
                }
            }
        } else if (notification.matchesName("com.elmetia.notification.friend.sns.invitation")) {
        	// The loading indicator stays until one of the two callbacks below calls hideLoading.
        	showLoading();
        	// The payload is the SNS type string. It is passed on to SnsFriendsController in the
        	// "sns-type" extra.
        	KTSNS.requestFriends(getContext(), (String) notification.payload, new KTPluginExecutor.Callback() {
				
				@SuppressWarnings("unchecked")
				public void onExecutionSuccess(Object obj) {
					hideLoading();
					Intent intent = new Intent();
					intent.putExtra("sns-type", (String) notification.payload);
					// On success the plugin result is treated as a list of SNS users and passed to
					// the SNS friends page.
					ArrayList<KTSNSUser> snsUsers = (ArrayList<KTSNSUser>) obj;
					pushControllerInHorizontal(getContext(), new SnsFriendsController(getContext(), intent, snsUsers));
				}
				
				public void onExecutionFailure(KTPluginError obj) {
					hideLoading();
					switch (obj.code) {
					case 11001:
						String tip = getContext().getString(StringIds.sns_friends_forbidden);
						// The tip's placeholders are converted first, then filled with the
						// localized name of the SNS type from the payload.
						ToolUtils.showToast(String.format(
								ToolUtils.formatPlaceholders(tip), 
								KTSNS.localizedName(getContext(), (String) notification.payload, null)));
						break;
					// Error 11005 is ignored without a message. Any code not listed opens
					// SnsFriendsController with a null user list.
					case 11005:
						break;
					case 11008:
						ToolUtils.showToast(StringIds.sns_friends_timeout);
						break;
					case 11009:
						ToolUtils.showToast(StringIds.sns_network_error);
						break;
					default:
						Intent intent = new Intent();
						intent.putExtra("sns-type", (String) notification.payload);
						pushControllerInHorizontal(getContext(), new SnsFriendsController(getContext(), intent, null));
						break;
					}
				}
			});
        }
    }

    @Override
    public int[] viewsHasClickEvent() {
    	// These four ids are the clicks this page handles in onClick.
    	return new int[] { 
    			ViewIds.invite_button,
    			ViewIds.sns_share_button, 
    			ViewIds.nearby_friends_button,
    			ViewIds.contacts_friends_button,
    			};
    }

    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.invite_button) {
            sendFriendRequests();
        } else if (id == ViewIds.sns_share_button) {
        	if(hasSnsPlugins){
				// Returns at once on rapid repeated taps, so only one share popup is created.
				if (Tools.isRapidRepeat()) {
					return;
				}
				int height = getContext().getResources().getDimensionPixelSize(DimenIds.share_popup_height);
				int shareVerticalOffset = getContext().getResources().getDimensionPixelSize(DimenIds.share_popup_offset);
				
				if(((Activity) ElmeTiaCore.getContext()).getResources().getConfiguration()
						.orientation == Configuration.ORIENTATION_PORTRAIT){
					shareVerticalOffset = 2 * shareVerticalOffset;
				}
				
				View anchor = getView();
				ShareOptions options = new ShareOptions();
				String bundleAppName = BaseInfo.appName;
				String inviteFriendsInfo = ElmeTiaCore.getContext().getString(StringIds.invite_friends_share_text);
				// The share text is filled with the app name and the nickname of the logged-in
				// user.
				options.statusText = String.format(
						ToolUtils.formatPlaceholders(inviteFriendsInfo), bundleAppName, KTLoginManager.getLoginUser().nickname);
				options.startEventId = "elmetia_sns_share_click";
				options.successEventId = "elmetia_sns_share_from_addfriends_success";
				options.inviteFriends = true;
				SharePopupWindow shareDialog = SharePopupWindow.create(getContext(), anchor.getWidth() + 1, height, options);
				
				if (anchor == null) {
					anchor = ((Activity) getContext()).getWindow().getDecorView();
				}
				// showAsDropDown places the popup below the anchor, so a y offset of minus its
				// height lifts its bottom edge onto the anchor's bottom. In landscape it is lifted
				// further by the share offset.
				if(((Activity) ElmeTiaCore.getContext()).getResources().getConfiguration()
						.orientation == Configuration.ORIENTATION_PORTRAIT){
					shareDialog.showAsDropDown(anchor, 0, -shareDialog.getHeight());
				} else {
					shareDialog.showAsDropDown(anchor, 0, -shareDialog.getHeight() - shareVerticalOffset);
				}
			}
		} else if (id == ViewIds.nearby_friends_button){
        	// The nearby and contacts buttons each push a new page; both are created with a null
        	// intent.
        	NearbyFriendAddController ctrl = new NearbyFriendAddController(getContext(), null);
        	pushControllerInHorizontal(getContext(), ctrl);
        } else if (id == ViewIds.contacts_friends_button){
        	ContactsFriendsPage ctrl = new ContactsFriendsPage(getContext(), null);
        	pushControllerInHorizontal(getContext(), ctrl);
        }
    }
    
    /**
     * The invite button is enabled exactly when at least one item is selected; removeSelectedItem
     * keeps the same rule.
     */
    public void addSelectedItem(CheckableUserItem item){
		selectedItems.add(item);
		View inviteView = getView().findViewById(ViewIds.invite_button);
		inviteView.setEnabled(!selectedItems.isEmpty());
	}
	
	public void removeSelectedItem(CheckableUserItem item){
		selectedItems.remove(item);
		View inviteView = getView().findViewById(ViewIds.invite_button);
		inviteView.setEnabled(!selectedItems.isEmpty());
	}

    @Override
    public void onAction(ListItem item, int type, Object data) {
    	switch (type) { 
    	case 0:
    		addSelectedItem((CheckableUserItem) data);
    		break;
    	case 1:
    		removeSelectedItem((CheckableUserItem) data);
    		break;
    	case 2:
			PageUtils.openUserProfile(this, data);
    		break;
    	default:
    		break;
    	}
    }

    @Override
    public int[] adapterViewIds() {
    	return new int[] { ViewIds.user_list };
    }
}
