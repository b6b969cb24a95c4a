/*
 * Finds users near the device and sends them batched friend requests. Loading starts with a login
 * check, an optional location confirmation and then a single location fix: loadNearbyUsers starts
 * location updates and a timeout timer. The first non-null fix in the location listener cancels
 * both and starts the nearby-user fetch, whose results replace the list. If the timer finishes
 * before any fix arrives, the page shows an error instead. Rows report select and deselect actions
 * through onAction into selectedItems, which drives the send button. onClick sends every selected
 * user id in one request.
 */
package com.elmetia.addfriends.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.util.BoundedCache;
import com.lanvotec.util.DisplayUtil;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.Persistence;
import com.elmetia.addfriends.api.NearbyApi;
import com.elmetia.cell.UserDistanceItem;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.LocationHelper;
import com.elmetia.core.page.BasePage;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.forum.JSONModel;
import com.elmetia.forum.NearbyUser;
import com.elmetia.forum.Paginator;
import com.elmetia.login.KTLoginManager;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.ToolUtils;
import com.elmetia.ui.DialogHelper;

import java.util.ArrayList;

/**
 * Page that lists nearby users and sends them friend requests
 */
public class NearbyFriendAddController extends BasePage implements BoundedCache.Listener, ViewActionListener {
    private final int PAGE_SIZE = 20;
    private ArrayList<JSONModel> users = null;
    private ListView friendListView;
    private ItemAdapter adapter = null;
    private View headerView;
    private boolean paused = false;
    ArrayList<ListItem> items;
    /**
     * Created on the first call to loadNearbyUsers and reused afterwards; this page is its
     * listener, so onFinish reports a location timeout. onDestroy detaches it and clears it.
     */
    private BoundedCache nearbyTimer = null;
    /**
     * Null from the start of each location request until the first non-null fix arrives; onFinish
     * reads it to tell a timeout from a completed lookup.
     */
    private Location lastLocation = null;
    /**
     * Holds the rows the user has checked, in the order they were checked; the send button is
     * enabled only while this list is non-empty.
     */
    private ArrayList<UserDistanceItem> selectedItems = new ArrayList<UserDistanceItem>();

    /**
     * Both observers are dispatched to handleNotification; the activity-resume one restarts the
     * location lookup.
     */
    public NearbyFriendAddController(Context context, Intent intent) {
        super(context, intent);
        users = new ArrayList<JSONModel>();
        NotificationCenter.addObserver(this, "elmetia.notification.core.activity.resume");
        NotificationCenter.addObserver(this, "com.elmetia.notification.friend.invitation.sent");
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.nearby_friends_page;
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        initAll();
    }

    /**
     * initListView must run before loadData, because the fetch callback's showItems sets the
     * adapter on the friendListView that initListView looks up.
     */
    private void initAll() {
        initListView();
        initHeader();
        loadData();
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarFactory.LoaderOptions options = new TitleBarFactory.LoaderOptions();
        options.showBackButton = true;
        options.title = getContext().getResources().getString(StringIds.nearby_friends_title);
        return TitleBarFactory.createNavBar(context, this, options);
    }

    /**
     * init list view
     */
    public void initListView() {
        LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
        friendListView = (ListView) getView().findViewById(ViewIds.nearby_list);
        headerView = (ViewGroup) inflater.inflate(LayoutIds.nearby_friends_header, null);
        // Drops any selection left over from rows that are no longer shown.
        selectedItems.clear();
    }

    /**
     * Loading data
     */
    public void loadData() {
        // The spinner is hidden by checkLocationPermission on login refusal, by loadNearbyUsers
        // when there is no provider, by onFinish on timeout, or by the fetch callback.
        showLoading();
        resetPaging();
        checkLocationPermission();
    }

    /**
     * init Header
     */
    public void initHeader() {

    }

    @Override
    protected void bindAdapter(AdapterView adapterView) {
        super.bindAdapter(adapterView);
    }

    /**
     * shouldLoadMore returns false, so paging stays off here; in this class the method is reached
     * from the activity-resume notification and starts a new location lookup rather than fetching
     * a next page.
     */
    @Override
    protected void onLoadMore() {
        loadNearbyUsers();
    }

    /**
     * Registered by loadNearbyUsers, and removed after the first fix, on timeout and in onDestroy.
     */
    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onLocationChanged(Location location) {
            // A null fix is ignored and listening continues, so the timeout can still fire for
            // this request.
            if (location != null) {
                lastLocation = location;
            } else {
                return;
            }
            if (nearbyTimer != null && nearbyTimer.isRunning()) {
                nearbyTimer.stop();
            }
            LocationHelper.removeLocationUpdates(locationListener);
            showLoading();
            // Only the first non-null fix is used: the timer is stopped so onFinish stays
            // silent, and updates are removed so later fixes do not start another fetch.
            int tag = NearbyApi.fetchNearbyUsers(location.getLongitude(), location.getLatitude(), 20,
                    new KTNetRequestListener() {

                        @Override
                        public void onNetRequestComplete(KTNetRequest request, boolean success,
                                Object successObj, Object failureObj) {
                            Paginator pagination = null;
                            // The page can be destroyed while the request is in flight, so the
                            // callback returns before touching views.
                            if (isDestroyed()) {
                                return;
                            }
                            hideLoading();
                            if (success) {

                                pagination = (Paginator) successObj;

                                if (pagination != null) {
                                    ArrayList<JSONModel> models = pagination.getItems();

                                    // Cursor 0 makes showItems replace the list rather than
                                    // append, so each fetch shows a fresh result set.
                                    showItems(buildItems(models), 0);
                                }
                            } else {
                                PageUtils.showError(failureObj);
                            }
                            // The paginator stays null on failure or when the success object is
                            // null, and the boolean passed here is true on failure.
                            onPageLoaded(pagination, !success, 15);
                        }
                    });

            addRequestTag(tag);
        }
    };

    private void checkLocationPermission() {
        // The stop here matters because the skip preference below is keyed by the logged-in user's
        // id.
        if (!PageUtils.requireLogin(this)) {
            hideLoading();
            return;
        }
        selectedItems.clear();
        // The button stays disabled until addSelected puts the first row into the selection.
        getView().findViewById(ViewIds.send_requests_button).setEnabled(false);

        // The skip flag is stored per user by appending the user id to the key. While it is false,
        // a confirmation dialog with this page as its listener is shown instead of starting the
        // location lookup.
        boolean isSkip = Persistence.getPreferences(getContext()).getBoolean(
                "kt_comfirm_lbs_skip" + KTLoginManager.getLoginUser().userId, false);
        if (!isSkip) {
            DialogHelper.showLocationConfirm((Activity) getContext(), this, LayoutIds.confirm_dialog,
                    StringIds.location_confirm_message, StringIds.cancel, StringIds.confirm);
        } else {
            loadNearbyUsers();
        }
    }

    /**
     * Starts listening for location updates, guarded by a timeout timer
     */
    public void loadNearbyUsers() {
        // There are two failure paths. With location services off, a settings dialog opens. With
        // services on but no provider, the spinner is hidden and a toast is shown.
        if (LocationHelper.isLocationEnabled()) {
            String provider = LocationHelper.getBestProvider();
            if (!TextUtils.isEmpty(provider)) {
                // The reset keeps a fix from an earlier request from making this request's timeout
                // stay silent.
                lastLocation = null;
                LocationHelper.requestLocationUpdates(provider, locationListener);
                if (nearbyTimer == null) {
                    nearbyTimer = new BoundedCache(20, 1);
                    nearbyTimer.setListener(this);
                }
                // Stopping a timer left running by an earlier call before starting it again
                // restarts the timeout window.
                if (nearbyTimer.isRunning()) {
                    nearbyTimer.stop();
                }
                nearbyTimer.start();
            } else {
                hideLoading();
                ToolUtils.showToast(StringIds.no_location_provider);
            }
        } else {
            KTLog.w("KTFriendAddFromNearByController", "Location is not opened");
            DialogHelper.showLocationSettings((Activity) getContext(), this, LayoutIds.confirm_dialog,
                    StringIds.location_unavailable, StringIds.cancel, StringIds.open_settings);
        }
    }

    private ArrayList<ListItem> buildItems(ArrayList<JSONModel> users) {
        // Replaces the users field with the fetched list. A null list yields no items, and each
        // model must be a NearbyUser or the cast throws.
        this.users = users;
        int len = users == null ? 0 : users.size();
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (int i = 0; i < len; i++) {
            NearbyUser model = (NearbyUser) users.get(i);
            UserDistanceItem item = new UserDistanceItem(this, model, false);
            items.add(item);
        }
        return items;
    }

    /**
     * Shows the items in the list, replacing them on the first page
     * 
     * @param addItems
     * @param cursor
     */
    private void showItems(ArrayList<ListItem> addItems, int cursor) {
        this.items = addItems;
        ListView listView = (ListView) getView().findViewById(ViewIds.nearby_list);
        // On a first page, a new ItemAdapter bound to friendListView replaces any old rows.
        // Otherwise the rows are appended to the adapter already on the list, which is then
        // refreshed.
        if (isFirstPage(cursor)) {
            adapter = new ItemAdapter(getContext(), friendListView, addItems);
            friendListView.setAdapter(adapter);
        } else {
            adapter = ItemAdapter.fromAdapterView(listView);
            adapter.addAll(addItems);
            adapter.refresh();
        }
    }

    /**
     * Sends friend requests to all selected users
     */
    private void sendFriendRequests() {
        if (!PageUtils.requireLogin(this)) {
            return;
        }
        if (selectedItems.isEmpty()) {
            return;
        }
        // Joins the selected user ids with commas; for ids 12, 34 and 56 the loop builds
        // "12,34,56,".
        String sendFriendRequestString = "";
        for (UserDistanceItem item : selectedItems) {
            sendFriendRequestString += item.model.userId + ",";
        }
        // Removes the trailing comma, so "12,34,56," becomes "12,34,56".
        if (sendFriendRequestString.length() > 0) {
            sendFriendRequestString = sendFriendRequestString.substring(0,
                    sendFriendRequestString.length() - 1);
        }
        showLoading();
        int requestTag = NearbyApi.addFriends(sendFriendRequestString, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success,
                    Object successObj, Object failureObj) {
                if (isDestroyed()) {
                    return;
                }
                hideLoading();
                if (success) {
                    // On success each selected row receives event 1 and the selection is emptied,
                    // so the button is disabled to match and the adapter redraws the rows.
                    getView().findViewById(ViewIds.send_requests_button).setEnabled(false);
                    ToolUtils.showToast(StringIds.friend_requests_sent);
                    for (UserDistanceItem item : selectedItems) {
                        item.onEvent(1, 0, null);
                    }
                    selectedItems.clear();
                    adapter.refresh();
                } else {
                    PageUtils.showError(failureObj);
                }
            }
        });
        addRequestTag(requestTag);
    }

    @Override
    public void onDestroy(Context context) {
        // Removing the location listener and detaching the timer keep late location or timeout
        // callbacks away from the destroyed page.
        selectedItems.clear();
        selectedItems = null;
        LocationHelper.removeLocationUpdates(locationListener);
        if (nearbyTimer != null) {
            if (nearbyTimer.isRunning()) {
                nearbyTimer.stop();
            }
            nearbyTimer.setListener(null);
            nearbyTimer = null;
        }
        super.onDestroy(context);
    }

    @Override
    protected boolean shouldLoadMore() {
        // Both hooks return false, so the base page pages no further; one fetch supplies the whole
        // list.
        return false;
    }

    @Override
    protected boolean shouldStopLoadingMore() {
        return false;
    }

    @Override
    public int[] viewsHasClickEvent() {
        return new int[] {
            ViewIds.send_requests_button,
        };
    }

    @Override
    public void onPause(Context context) {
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
    public void handleNotification(NotificationData data) {
        super.handleNotification(data);
        // Each activity resume restarts the location lookup through onLoadMore.
        if (data.matchesName("elmetia.notification.core.activity.resume")) {
            onLoadMore();
        } else if (data.matchesName("com.elmetia.notification.friend.invitation.sent")) {

        }
    }

    @Override
    public void onClick(View item) {
        int id = item.getId();
        if (id == ViewIds.send_requests_button) {
            sendFriendRequests();
        }
    }

    /**
     * Add one selected item
     * 
     * @param item
     */
    public void addSelected(UserDistanceItem item) {
        selectedItems.add(item);
        // The enabled state follows whether the selection is empty after the change.
        getView().findViewById(ViewIds.send_requests_button).setEnabled(!selectedItems.isEmpty());
    }

    /**
     * Remove one selected item
     * 
     * @param item
     */
    public void removeSelected(UserDistanceItem item) {
        selectedItems.remove(item);
        getView().findViewById(ViewIds.send_requests_button).setEnabled(!selectedItems.isEmpty());
    }

    @Override
    public void onAction(ListItem item, int eventId, Object data) {
        // Event ids come from the row items: 0 adds the row passed as data to the selection, 1
        // removes it, and 2 opens the profile for the data. Other ids are ignored.
        switch (eventId) {
            // item selected
            case 0: {
                addSelected((UserDistanceItem) data);
                break;
            }
            // item deselected
            case 1: {
                removeSelected((UserDistanceItem) data);
                break;
            }
            // open the user's profile
            case 2: {
                PageUtils.openUserProfile(this, data);
                break;
            }

            default:
                break;
        }
    }

    @Override
    public int[] adapterViewIds() {
        return new int[] {
            ViewIds.nearby_list
        };
    }

	/**
	 * onStart and onTick do nothing; only onFinish reacts to the timer.
	 */
	@Override
	public void onStart(BoundedCache timer) {
		
	}

	@Override
	public void onTick(BoundedCache timer, int ticked) {
		
	}

	@Override
	public void onFinish(BoundedCache timer) {
        // lastLocation is reset for each location request, so a timeout stays silent only when
        // a fix has arrived for the current request.
        if (lastLocation == null) {
            hideLoading();
            // Removing updates here stops a late fix from starting a fetch after the error toast
            // has been shown.
            LocationHelper.removeLocationUpdates(locationListener);
            ToolUtils.showToast(StringIds.location_unavailable);
        }
	}

}
