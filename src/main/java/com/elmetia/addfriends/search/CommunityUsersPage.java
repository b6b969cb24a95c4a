/*
 * Shows a grid of community users fetched from TopicApi and, when
 * DefaultFeatureFlags.communityEnabled is on, a second five-column grid of popular users.
 * onViewCreated sets the column count from orientation, binds the grid and calls loadData.
 * loadData starts the popular-users request when the flag is on, then requests the user list. Both
 * callbacks return early once the page is destroyed, so late responses never touch views that have
 * been released. Models become UserCell or NearbyUserCell items in an ItemAdapter, and cell
 * actions 0 and 1 reach onAction, which opens a profile. Liked-reply and liked-topic notifications
 * call loadTopUsers again.
 */
package com.elmetia.addfriends.search;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.elmetia.cell.NearbyUserCell;
import com.elmetia.cell.UserCell;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.core.DefaultFeatureFlags;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.BasePage;
import com.elmetia.core.page.EventTracker;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.forum.JSONModel;
import com.elmetia.forum.Paginator;
import com.elmetia.forum.User;
import com.elmetia.profile.ProfileController;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;

public class CommunityUsersPage extends BasePage implements ViewActionListener
{
	
	/**
	 * Main user grid. On the first page its adapter is replaced, and on later pages the new items
	 * are appended to the adapter already set.
	 */
	private GridView gridView;
	
	private GridView topUsersGrid;
	
	/**
	 * Passed both to the list request and to onPageLoaded as the page size argument.
	 */
	private int pageIndex;
	private int columnCount;
	
	public CommunityUsersPage(Context context2, Intent bundle) {
		super(context2, bundle);
		setNavigationContentManager(EventTracker.getNavigationContentManager());
		// Both names are matched again in handleNotification. They re-trigger loadTopUsers while
		// the page is alive.
		NotificationCenter.addObserver(this, "elmetia.notification.community.likedreply");
		NotificationCenter.addObserver(this, "elmetia.notification.community.likedtopic");
	}
	
	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		gridView = (GridView) view.findViewById(ViewIds.users_grid);
		
		// Orientation is read from the core context's resources, not from the context passed in.
		// Landscape gives 7 columns and any other orientation gives 5.
		if (ElmeTiaCore.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			columnCount = 7;
		}else{
			columnCount = 5;
		}
		
		gridView.setNumColumns(columnCount);
		bindAdapter((AdapterView) gridView);

		// With the community section hidden, the users container's bottom margin drops to 6
		// pixels. The cast requires that container's parent to be a FrameLayout.
		if (!DefaultFeatureFlags.communityEnabled) {
			view.findViewById(ViewIds.community_section).setVisibility(View.GONE);
			
			View v = view.findViewById(ViewIds.users_container);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
			lp.bottomMargin = 6;
			v.setLayoutParams(lp);
		}
		
		loadData();
	}
	
	@Override
	public void onResume(Context context) {
	    super.onResume(context);
	}
	
	@Override
	protected int getLayoutId() {
		return LayoutIds.community_users_page;
	}
	
	@Override
	protected void loadData() {
		if (DefaultFeatureFlags.communityEnabled) {
			// Looked up only here and only under the flag, so topUsersGrid stays null while the
			// flag is off. onDestroy checks the flag for the same reason.
			topUsersGrid = (GridView) getView().findViewById(ViewIds.top_users_grid);
			loadTopUsers();
		}
		
		// Captured as final so the callback compares against the page that was actually requested,
		// even if the current page changes before the response arrives.
		final int curPage = getCurrentPage();
		// Always 0 here, and the same value is passed to onPageLoaded.
		pageIndex = 0;
		int tag = TopicApi.getUserListDefault(curPage, pageIndex, getTotalCount(), new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request,
					boolean success, Object successObj, Object failureObj) {
				if (isDestroyed()) {
					return;
				}
				// Ends the pull-to-refresh animation on success and on failure alike, before any
				// list update.
				getPullRefreshView().finishRefresh();
				Paginator paginationBase = null;
				if (success) {
					paginationBase = (Paginator)successObj;
					if (paginationBase != null) {
						ArrayList<JSONModel> userList = paginationBase.getItems();
						showUsers(userList, curPage, paginationBase.getTotal());
						if (isFirstPage(curPage)) {
						}
					}
				}else {
					PageUtils.showError(failureObj);
				}
				// Reached on every outcome where the page is still alive. paginationBase stays
				// null on failure or when success carries no object. isFailed is !success, so a
				// success with a null object counts as not failed.
				onPageLoaded(paginationBase, !success, pageIndex);
			}
		});
		addRequestTag(tag);
	}
	
	private void loadTopUsers() {
		
		// A populated top grid skips the request entirely. This means repeated notifications do
		// not refetch once children exist.
		if (topUsersGrid != null) {
			ItemAdapter.fromAdapterView((AdapterView) topUsersGrid);
			int childCount = topUsersGrid.getChildCount();
			// Top users are already shown
			if (childCount > 0) return;
		}
		
		// Paired with hideLoading in the callback. onPageLoaded also hides the indicator, so
		// whichever request finishes first clears it.
		showLoading();
		int tag = TopicApi.getPopularUsers(new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request,
					boolean success, Object successObj, Object failureObj) {
				if (isDestroyed()) {
					return;
				}
				hideLoading();
				Paginator paginationBase = null;
				if (success) {
					paginationBase = (Paginator)successObj;
					if (paginationBase != null) {
						ArrayList<JSONModel> userList = paginationBase.getItems();
						showTopUsers(userList);
					}
				}else {
					PageUtils.showError(failureObj);
				}
			}
		});
		addRequestTag(tag);
	}
	
	/**
	 * Each model is cast to User, so a non-User model throws. With a null or empty list, items
	 * stays null and that null is handed to the adapter.
	 */
	private void showUsers(ArrayList<JSONModel> models, int curPage, int total) {
		int len = models == null ? 0 : models.size();
		ArrayList<ListItem> items = null;
		if (len > 0) {
			items = new ArrayList<ListItem>();
			for (int i = 0; i < len; i++) {
				User model = (User) models.get(i);
				UserCell item = new UserCell(this, model);
				items.add(item);
			}
		}
		
		// Later pages rely on an ItemAdapter already installed by a first-page load. The first
		// page always installs a new adapter, dropping earlier items.
		if (!isFirstPage(curPage)) {
			ItemAdapter adapter = (ItemAdapter)gridView.getAdapter();
			adapter.addAll(items);
			adapter.refresh();
		}
		else {
			ItemAdapter adapter = new ItemAdapter(getContext(), (AdapterView)gridView, items);
			gridView.setAdapter(adapter);
		}
	}
	
	/**
	 * Each NearbyUserCell receives its position i. The grid is fixed at 5 columns whatever the
	 * orientation.
	 */
	private void showTopUsers(ArrayList<JSONModel> models) {
		int len = models == null ? 0 : models.size();
		ArrayList<ListItem> items = null;
		if (len > 0) {
			items = new ArrayList<ListItem>();
			for (int i = 0; i < len; i++) {
				User model = (User) models.get(i);
				NearbyUserCell item = new NearbyUserCell(this, model, i);
				items.add(item);
			}
		}
		topUsersGrid.setNumColumns(5);
		ItemAdapter userTop5adapter = new ItemAdapter(getContext(), (AdapterView)topUsersGrid, items);
		topUsersGrid.setAdapter(userTop5adapter);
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
	protected void reloadFromFirstPage() {
		super.reloadFromFirstPage();
	}
	
	/**
	 * Hides the loading indicator after the base handling. This also covers the showLoading call
	 * made in loadTopUsers.
	 */
	@Override
	protected void onPageLoaded(Paginator paginationBase, boolean isFailed,
			int pageSize) {
		super.onPageLoaded(paginationBase, isFailed, pageSize);
		hideLoading();
	}
	
	@Override
	protected void handleNotification(NotificationData notification) {
		super.handleNotification(notification);
        // Either liked event calls loadTopUsers, which is still subject to its child-count check.
        if(notification.matchesName("elmetia.notification.community.likedreply") || notification.matchesName("elmetia.notification.community.likedtopic")) {
        	loadTopUsers();
        }
    }
	
	@Override
	public void onDestroy(Context context) {
		// Adapters are detached and the grids dropped before the base teardown runs. The top grid
		// is only touched when the flag that created it is on.
		if (gridView != null) {
			gridView.setAdapter(null);
			gridView = null;
		}
		if (DefaultFeatureFlags.communityEnabled && topUsersGrid != null) {
			topUsersGrid.setAdapter(null);
			topUsersGrid = null;
		}
		super.onDestroy(context);
	}
	
	@Override
	public int[] viewsHasClickEvent() {
		return new int[] {
			ViewIds.users_title
		};
	}
	
	@Override
	public void onRefresh(){
		super.onRefresh();
		// Runs after the base refresh handling and restarts loading from the first page.
		reloadFromFirstPage();
	}
	
	public void onClick(View view) {
	}
	
	@Override
	public int[] adapterViewIds() {
		return new int[] {
			ViewIds.users_grid,
			ViewIds.top_users_grid
		};
	}
	
	public void onAction(ListItem item, int action, Object data) {
		// The action's data must be a User, or this cast throws.
		User model = (User)data;
		switch (action) {
		case 0:
		case 1:
			// Repeated taps reported by Tools.isRapidRepeat open nothing. Otherwise a
			// ProfileController gets the user under the "model" key and is pushed horizontally.
			if (Tools.isRapidRepeat()) {
				break;
			}
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("model", model);
			ProfileController profileController = new ProfileController(getContext(), null, params);
			pushControllerInHorizontal(getContext(), profileController);
			break;
		}
	}
}
