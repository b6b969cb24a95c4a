/*
 * Shows a paged list of topics fetched for the user held in the "model" parameter, and opens a
 * topic's details page when a cell reports action 1. setUp builds an empty adapter, resets paging
 * and requests the first page. Each response is turned into TopicCell items, which replace the
 * list on the first page and are appended on later pages. On the user's own profile, the server
 * time of each query is saved under a per-user key and read back to pass into every new cell. A
 * deleted-topic notification, registered in the constructor, reloads from the first page.
 */
package com.elmetia.profile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.Persistence;
import com.elmetia.callback.ProfileCallback;
import com.elmetia.cell.TopicCell;
import com.elmetia.community.topic.TopicDetailsPage;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.MessageStatusManager;
import com.elmetia.core.page.BasePage;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.forum.JSONModel;
import com.elmetia.forum.Paginator;
import com.elmetia.forum.TopicWithReply;
import com.elmetia.forum.User;
import com.elmetia.login.KTLoginManager;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;

import java.util.ArrayList;
import java.util.HashMap;

public class MyTopicsController extends BasePage implements ViewActionListener {
	ArrayList<ListItem> items;
	/**
	 * True when the intent's is_myprofile extra is set. It picks the empty-state text, turns on
	 * saving and reading the query time, and makes onDestroy update MessageStatusManager and
	 * ProfileController.
	 */
	private boolean isMyProfile;
	private ListView listView;;
	/**
	 * Owner of the listed topics; its userId is sent with every request and forms part of the
	 * saved query-time key. Nulled in onDestroy.
	 */
	private User model;
	/** The profile's callback, handed on to the topic details page. */
	private ProfileCallback callback;

    public MyTopicsController(Context context, Intent intent, HashMap<String, Object> paramObjects) {
        super(context, intent);
        // Both parameters are cast without checks, so a value of another type throws
        // ClassCastException here.
        this.model = (User) paramObjects.get("model");
        this.callback = (ProfileCallback) paramObjects.get("callback");
        this.isMyProfile = intent.getBooleanExtra("is_myprofile",false);
        // handleNotification answers this notification by reloading from the first page.
        NotificationCenter.addObserver(this , "elmetia.notification.community.deletedtopic");
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        initListView();
        initEmptyState();
        setUp();
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.bY;
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
    }

    @Override
    public void onDestroy(Context context) {
        // A request callback arriving after this point returns early through its isDestroyed
        // check, so it does not touch these nulled fields.
        this.listView = null;
        this.model = null;
        this.items = null;
        // Only for the user's own profile: sets message status 8 to false and sets
        // ProfileController.needsRefresh.
        if (isMyProfile) {
        	MessageStatusManager.setStatus(8, false);
        	ProfileController.needsRefresh = true;
        }
        super.onDestroy(context);
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarFactory.LoaderOptions options = new TitleBarFactory.LoaderOptions();
        options.showBackButton = true;
        if(isMyProfile){
        	options.title = ElmeTiaCore.getContext().getString(StringIds.fF);
        } else {
        	options.title = ElmeTiaCore.getContext().getString(StringIds.fF);
        }
        return TitleBarFactory.createNavBar(ElmeTiaCore.getContext(), this, options);
    }
    
    private void initListView(){
    	this.listView = (ListView) getView().findViewById(ViewIds.jd);
	}
	
	private void initEmptyState(){
		
	}
    
    /**
     * Order matters: the adapter must be on listView before bindAdapter, and paging is reset
     * before requestTopics reads the current page.
     */
    private void setUp(){
        initAdapter();
        bindAdapter((AdapterView) listView);
    	resetPaging();
        requestTopics();
    }
    
    private void initAdapter(){
    	// Starts with a null item list; showItems replaces this adapter once the first page
    	// arrives.
    	ItemAdapter mAdapter = new ItemAdapter(getContext(), (AdapterView) listView, null);
    	listView.setAdapter(mAdapter);
    }
    
    private void requestTopics(){
    	// Captured as a final local so the callback shows items for the page that was requested.
    	final int curPage = getCurrentPage();
    	long preRequestTime = getTotalCount();
		// Sent as the request size and passed again to onPageLoaded with the result.
		final int pageSize = 10;
		showLoading();
		int tag = TopicApi.getFollowedTopicsDefault(model.userId, curPage, pageSize,preRequestTime, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean OK, Object result, Object error) {
				// The page may have been destroyed while the request ran, in which case model and
				// listView are already null.
				if (isDestroyed()) {
					return;
				}
				Paginator pagination = null;
				MyTopicsController.this.hideLoading();
				if(OK){
					pagination = (Paginator)result;
					ArrayList<JSONModel> models = pagination.getItems();
					// Items are built before the new time is saved, so each cell gets the time
					// stored by the previous query. On a first visit the read falls back to 0.
					showItems(toItems(models),curPage);
					if(isMyProfile){
						// Remember the server time of this query for marking new topics later
						SharedPreferences.Editor editor = Persistence.getEditor(getContext());
						// The key is the fixed prefix plus the profile owner's userId; user 42
						// gives kt_query_user_topics42.
						String key = "kt_query_user_topics" + MyTopicsController.this.model.userId;
						editor.putLong(key, pagination.time);
						Persistence.commitAsync(editor);
					}
					if(isFirstPage(curPage)){
					
					}
				}else{
					PageUtils.showError(error);
				}
				// Also called on failure, with null pagination and the failure flag set, so paging
				// is updated either way; the pull-to-refresh view is then finished.
				onPageLoaded(pagination , !OK ,pageSize);
				getPullRefreshView().finishRefresh();
			}
		});
		addRequestTag(tag);
    }
    
    
	
	@Override
	protected void loadData() {
		requestTopics();
	}

	/**
	 * Returns an empty list for null models. Each TopicCell gets this page as its action listener,
	 * the last saved query time and the own-profile flag. The time stays 0 on other users'
	 * profiles.
	 */
	private ArrayList<ListItem> toItems(ArrayList<JSONModel> models){
    	int len = models == null ? 0 : models.size();
    	ArrayList<ListItem> items = new ArrayList<ListItem>();
    	long lastQueryTime = 0;
    	
    	if(isMyProfile) {
    		SharedPreferences preferences = Persistence.getPreferences(getContext());
    		// The key is built from the logged-in user's id; the read defaults to 0 when nothing
    		// has been saved yet.
    		String key = "kt_query_user_topics" + KTLoginManager.getLoginUser().userId;
    		lastQueryTime = preferences.getLong(key, 0);
    	}
    	for(int i = 0; i < len; i++){
    		// Every model is cast to TopicWithReply, so any other JSONModel type would throw
    		// ClassCastException.
    		TopicCell item = new TopicCell((TopicWithReply) models.get(i), this , lastQueryTime , this.isMyProfile);
    		items.add(item);
    	}
		return items;
	}
	
	private void showItems(ArrayList<ListItem> addItems,int page){
		// First page: if nothing came back, the empty view ViewIds.c is shown with the own-profile
		// or other-profile text; otherwise it is hidden. In both cases a new adapter holding
		// addItems then replaces the current one.
		if(isFirstPage(page)){
			int emptyTextId = 0;
			if(isMyProfile) {
				emptyTextId = StringIds.cZ;
			}else {
				emptyTextId = StringIds.fU;
			}
			if(addItems == null || addItems.size() == 0) {
				TextView emptyView = (TextView)getView().findViewById(ViewIds.c);
				emptyView.setVisibility(View.VISIBLE);
				emptyView.setText(emptyTextId);
				// Clears the old rows before the adapter is replaced below.
				ItemAdapter adapter = ItemAdapter.fromAdapterView((AdapterView) listView);;
				if(adapter != null){
					adapter.clear();
					adapter.refresh();
				}
			}else {
				TextView emptyView = (TextView)getView().findViewById(ViewIds.c);
				emptyView.setVisibility(View.GONE);
			}
			ItemAdapter adapter = new ItemAdapter(getContext(), (AdapterView) listView, addItems);;
			listView.setAdapter(adapter);
		}else {
			// Later pages append to the adapter set for the first page and redraw.
			ItemAdapter adapter = ItemAdapter.fromAdapterView((AdapterView) listView);
			adapter.addAll(addItems);
			adapter.refresh();
		}
	}
	
	@Override
	protected void handleNotification(NotificationData notification) {
		if (notification.matchesName("elmetia.notification.community.deletedtopic")) {
			reloadFromFirstPage();
		}
	}

	@Override
	protected boolean shouldStopLoadingMore() {
		return true;
	}
	
	@Override
	protected boolean shouldLoadMore() {
		return true;
	}
	
	@Override
	public int[] viewsHasClickEvent() {
		return null;
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		resetPaging();
		requestTopics();
	}
	
	@Override
	public void onClick(View v) {
		
	}
	
	@Override
	public void onAction(ListItem item, int action, Object object) {
		// Action 1 opens the topic details page, passing the cell's object as its model and
		// passing on this page's callback; other actions are ignored.
		switch (action) {
		case 1:
			HashMap<String, Object> paramObjects = new HashMap<String, Object>();
			paramObjects.put("model", object);
			paramObjects.put("callback", callback);
			TopicDetailsPage controller = new TopicDetailsPage(ElmeTiaCore.getContext(), new Intent(), paramObjects);
			pushControllerInHorizontal(ElmeTiaCore.getContext(), controller);
			break;

		default:
			break;
		}
		
	}

	@Override
	public int[] adapterViewIds() {
		// The same list id that setUp binds.
		return new int[]{	ViewIds.jd };
	}
}
