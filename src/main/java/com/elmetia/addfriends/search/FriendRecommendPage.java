/*
 * Shows one page of recommended users as checkable rows and sends friend requests for the checked
 * ones in a single call. Once the view exists, the list view is looked up and a single query runs;
 * its reply builds a fresh adapter. Row check and uncheck actions keep selectedIds in step and
 * enable the send button only while it holds at least one id. A successful send and the skip
 * button both post the same recommend-complete notification and leave the page vertically.
 */
package com.elmetia.addfriends.search;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.elmetia.addfriends.api.NearbyApi;
import com.elmetia.cell.CheckableUserItem;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.BasePage;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.forum.JSONModel;
import com.elmetia.forum.Paginator;
import com.elmetia.forum.User;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;

import java.util.ArrayList;

public class FriendRecommendPage extends BasePage implements ViewActionListener {

    private ListView listView;
    /**
     * User ids of the checked rows, in the order they were checked; emptied only after a
     * successful send.
     */
    private ArrayList<String> selectedIds = new ArrayList<String>();
    /**
     * Number of recommendations asked for; only this one page is ever queried, since load-more is
     * off.
     */
    private final int pageSize = 20;

    public FriendRecommendPage(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.elmetia_friend_recommend;
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        // The loading view is shown before the query starts; it is hidden in the reply callback.
        showLoading();
        initialize();
    }

    private void initialize() {
        findViews();
        loadRecommendations();
    }

    public void findViews() {
        listView = (ListView) getView().findViewById(ViewIds.recomm_list);
    }

    private void loadRecommendations() {
        queryRecommendations();
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarFactory.LoaderOptions options = new TitleBarFactory.LoaderOptions();
        options.title = context.getResources()
                .getString(StringIds.connect_to_friends);
        options.rightButtonText = context.getString(StringIds.skip);
        options.rightButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // just complete operation, don't care whether to send add
                // request
                NotificationCenter.postNotification(new NotificationData("com.elmetia.notification.friend.recommend.complete"));
                // Skipping sends no request, but listeners get the same completion notification as
                // after a successful send.
                backInVertical(getContext());
            }
        };
        return TitleBarFactory.createNavBar(context, this, options);
    }

    @Override
    protected boolean shouldLoadMore() {
        // One page only: no load-more footer. The page is left through skip or a successful send.
        return false;
    }

    @Override
    protected boolean shouldStopLoadingMore() {
        return false;
    }

    @Override
    public int[] viewsHasClickEvent() {
        return new int[]{ViewIds.elmetia_send_r_button};
    }

    protected void queryRecommendations() {
        int tag = NearbyApi.queryRecommendedFriends(pageSize, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                // A reply that arrives after the page is destroyed is dropped before any view is
                // touched, so hideLoading and the adapter update are skipped too.
                if (isDestroyed()) {
                    return;
                }
                hideLoading();
                Paginator pagination = null;
                if (success) {
                    pagination = (Paginator) successObj;
                    // A successful reply with a null paginator hides the loading view but leaves
                    // the list without an adapter.
                    if (pagination != null) {
                        ArrayList<JSONModel> models = pagination.getItems();
                        setAdapterItems(convertModels(models), 0);
                    }
                } else {
                    PageUtils.showError(failureObj);
                }
            }
        });
        addRequestTag(tag);
    }

    private ArrayList<ListItem> convertModels(ArrayList<JSONModel> users) {
        // A null list counts as empty and yields an empty item list.
        int len = users == null ? 0 : users.size();
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (int i = 0; i < len; i++) {
            User model = (User) users.get(i);
            // The page is passed in as the row's listener, so the row's check, uncheck and profile
            // actions come back through onAction.
            CheckableUserItem item = new CheckableUserItem(this, model, true);
            items.add(item);
        }
        return items;
    }

    private void setAdapterItems(ArrayList<ListItem> addItems, int page) {
        ItemAdapter adapter = new ItemAdapter(this.getContext(), listView, addItems);
        listView.setAdapter(adapter);
    }

    public void onItemChecked(CheckableUserItem item) {
        // The send button is looked up again on each change and is enabled only while at least one
        // id is selected.
        selectedIds.add(item.model.userId);
        getView().findViewById(ViewIds.elmetia_send_r_button)
                .setEnabled(!selectedIds.isEmpty());
    }

    public void onItemUnchecked(CheckableUserItem item) {
        // Removes the first matching id; the button is disabled once the list becomes empty.
        selectedIds.remove(item.model.userId);
        getView().findViewById(ViewIds.elmetia_send_r_button)
                .setEnabled(!selectedIds.isEmpty());
    }

    @Override
    protected void loadData() {

    }

    private void sendRequests() {
        // When requireLogin returns false nothing is sent and the selection is kept.
        if (!PageUtils.requireLogin(this)) {
            return;
        }

        // merge ids to string
        String sendFriendRequestString = "";
        for (String id : selectedIds) {
            // Joins the ids with commas, then the last character is cut off: ["11","22"] gives
            // "11,22," and then "11,22". With no ids the string stays empty and is sent as is.
            sendFriendRequestString += id + ",";
        }
        if (sendFriendRequestString.length() > 0) {
            sendFriendRequestString = sendFriendRequestString.substring(0, sendFriendRequestString.length() - 1);
        }

        showLoading();
        int tag = NearbyApi.addFriends(sendFriendRequestString, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                if (isDestroyed()) {
                    return;
                }
                hideLoading();
                if (success) {
                    // The selection is cleared only on success, so after a failure the same ids
                    // stay selected for another try.
                    selectedIds.clear();
                    NotificationCenter.postNotification(new NotificationData("com.elmetia.notification.friend.recommend.complete"));
                    backInVertical(getContext());
                } else {
                    PageUtils.showError(failureObj);
                }
            }
        });
        addRequestTag(tag);
    }

    public void onClick(View view) {
        int id = view.getId();
        if (id == ViewIds.elmetia_send_r_button) {
            sendRequests();
        }
    }

    /**
     * Action 0 checks a row, 1 unchecks it, and 2 opens the profile of obj; other codes are
     * ignored.
     */
    public void onAction(ListItem item, int action, Object obj) {
        switch (action) {
            case 0:
                onItemChecked((CheckableUserItem) obj);
                break;
            case 1:
                onItemUnchecked((CheckableUserItem) obj);
                break;
            case 2:
                PageUtils.openUserProfile(this, obj);
                break;
        }
    }

    @Override
    public int[] adapterViewIds() {
        return new int[]{ViewIds.recomm_list};
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
    }

}
