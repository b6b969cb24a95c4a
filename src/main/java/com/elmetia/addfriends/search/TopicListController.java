/*
 * Shows a paged list of friend activities backed by NearbyApi. View setup binds the list, shows
 * loading and fetches the current page. Each reply is turned into PostCell rows, which either
 * replace the list for the first page or are appended to it. The reply is then handed to
 * onPageLoaded with the failure flag and page size, so the base page can manage further paging.
 * Row actions open a user profile or a topic detail page, and pull-to-refresh restarts from the
 * first page unless a load-more is running.
 */
package com.elmetia.addfriends.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.elmetia.addfriends.api.NearbyApi;
import com.elmetia.analytics.Analytics;
import com.elmetia.cell.PostCell;
import com.elmetia.community.topic.TopicDetailsPage;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.BasePage;
import com.elmetia.core.page.EventTracker;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.forum.ActivityModel;
import com.elmetia.forum.JSONModel;
import com.elmetia.forum.Topic;
import com.elmetia.forum.User;
import com.elmetia.open.KTError;
import com.elmetia.paging.FriendsActionPagination;
import com.elmetia.profile.ProfileController;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.ToolUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

public class TopicListController extends BasePage implements ViewActionListener {

    /**
     * Fixed page size. The request offset is the page index times this value, so page 2 starts at
     * item 60 and asks for 30 items.
     */
    private final int pageSize = 30;

    private ArrayList<ListItem> items;
    private ListView            listView;

    /**
     * Cleared whenever a page is appended; onRefresh reloads only when it is false.
     */
    private boolean             loadingMore;

    private TextView            emptyView;

    public TopicListController(Context context, Intent intent, HashMap<String, Object> paramObjects) {
        super(context, intent, paramObjects);

        NotificationCenter.addObserver(this, "elmetia.notification.account.loginstatuschanged");
        this.setNavigationContentManager(EventTracker.getNavigationContentManager());
    }

    @Override
    protected void onViewCreated(Context context, View rootView) {
        super.onViewCreated(context, rootView);
        listView = (ListView) rootView.findViewById(ViewIds.activityList);
        emptyView = (TextView) rootView.findViewById(ViewIds.activityEmptyText);

        setupListHeader(rootView);
        bindAdapter((AdapterView) listView);
        showLoading();
        loadData();
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.friendActivitiesPage;
    }

    @Override
    public void onDestroy(Context context) {
        items = null;

        super.onDestroy(context);
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
    }

    private void setupListHeader(View rootView) {
        Activity activity = (Activity) getContext();
        ItemAdapter adapter = new ItemAdapter(activity, (AdapterView) listView, null);

        // A placeholder header is attached before the first setAdapter and removed right after,
        // and then the adapter is set again. The list ends up with no header and with this
        // adapter, which was built without items; the first page later replaces it.
        View fakeToplacingHolder = new View(ElmeTiaCore.getContext());
        listView.addHeaderView(fakeToplacingHolder);
        listView.setAdapter(adapter);

        listView.removeHeaderView(fakeToplacingHolder);
        listView.setAdapter(adapter);
    }

    @Override
    protected boolean shouldLoadMore() {
        // Load-more shows the shared footer view and always lets loading proceed.
        listView.addFooterView(getFooterView());

        return true;
    }

    @Override
    protected boolean shouldStopLoadingMore() {
        listView.removeFooterView(getFooterView());

        return true;
    }

    @Override
    protected void loadData() {
        loadTopics();
    }

    private void loadTopics() {
        final Activity activity = (Activity) getContext();

        final int curPage = getCurrentPage();
        final int curPageSize = pageSize;
        // Logs the load-more event only for a later page when rows are already shown, not for the
        // first page or an empty list.
        if (curPage > 0 && items != null && !items.isEmpty()) {
            Analytics.logEvent(activity, "elmetia_community_topic_more", null);
        }

        final int requestId = NearbyApi.requestFriendActivities(curPage * pageSize, pageSize, new KTNetRequestListener() {

            public void onNetRequestComplete(KTNetRequest request, boolean successful, Object successResult, Object failedResult) {
                // Ends the pull-refresh animation and hides loading on every reply, whether it
                // succeeded or not.
                getPullRefreshView().finishRefresh();
                hideLoading();

                FriendsActionPagination pagination = null;
                if (successful) {
                    pagination = (FriendsActionPagination) successResult;
                    if (pagination != null) {
                        ArrayList<JSONModel> models = pagination.getItems();
                        // curPage is captured at request time, so the reply is placed by the page
                        // it was asked for, even if the current page has changed since.
                        TopicListController.this.appendPage(TopicListController.this.convertModels(models), curPage);
                    }
                } else {
                    KTError error = (KTError) failedResult;
                    // On failure, the error description is shown as a toast and pagination stays
                    // null for onPageLoaded.
                    ToolUtils.showToast(error.description);
                }
                // Called for both outcomes. The failure flag is the negation of successful, and
                // the page size is the one used for the request.
                TopicListController.this.onPageLoaded(pagination, !successful, curPageSize);

            }

        });
        addRequestTag(requestId);
    }

    /**
     * Turns one batch into rows and toggles the empty text, which is shown when the batch is null
     * or empty. For a later page, appendPage hides it again while the list still has rows.
     */
    private ArrayList<ListItem> convertModels(ArrayList<JSONModel> models) {
        int len = models == null ? 0 : models.size();
        if (len > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        ArrayList<ListItem> appendItems = new ArrayList<ListItem>();
        for (int i = 0; i < len; i++) {
            // Each model in the batch is cast to ActivityModel and wrapped in a PostCell that is
            // given this page.
            ActivityModel topic = ((ActivityModel) models.get(i));
            PostCell topicItem = new PostCell(this, topic);
            appendItems.add(topicItem);
        }
        return appendItems;
    }

    @SuppressWarnings({
            "unchecked",
            "rawtypes" })
    private void appendPage(ArrayList<ListItem> appendItems, int page) {
        // The flag is cleared before the null check, so a reply that arrives without a list still
        // ends the load-more state.
        loadingMore = false;
        if (listView == null) {
            return;
        }
        if (isFirstPage(page)) {
            // The first page replaces the item list with the new batch and binds a new adapter
            // over it, dropping earlier rows.
            items = appendItems;
            ItemAdapter adapter = new ItemAdapter(getContext(), (AdapterView) listView, items);
            listView.setAdapter(adapter);
        } else {
            ItemAdapter adapter = ItemAdapter.fromAdapterView((AdapterView) listView);
            int len = appendItems == null ? 0 : appendItems.size();
            for (int i = 0; i < len; i++) {
                ListItem item = appendItems.get(i);
                // Later rows are attached to the existing adapter and appended in order;
                // adapter.refresh then redraws the list.
                item.setListAdapter(adapter);
                items.add(item);
            }
            if (!items.isEmpty()) {
                emptyView.setVisibility(View.GONE);
            }
            adapter.refresh();
        }

    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // A refresh during load-more only stops the pull animation and leaves the list as it is.
        if (!loadingMore) {
            reloadFromFirstPage();
        } else {
            getPullRefreshView().finishRefresh();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data != null && data instanceof NotificationData) {
            NotificationData noti = (NotificationData) data;
            if ("elmetia.notification.account.loginstatuschanged".equals(noti.name)) {

            }
        }
    }

    public void onClick(View v) {

    }

    @Override
    public int[] adapterViewIds() {
        return new int[] {
                ViewIds.activityList };
    }

    @Override
    public int[] viewsHasClickEvent() {
        return null;
    }

    public void onAction(ListItem item, int action, Object extData) {

        switch (action) {

            case 0 : {
                // Action 0 treats extData as the tapped User and opens that user's profile,
                // passing the user under the key model.
                User user=(User) extData;
                HashMap<String, Object> paramObjects = new HashMap<String, Object>();
                paramObjects.put("model", user);

                ProfileController profilePage = new ProfileController(getContext(), null, paramObjects);
                this.pushControllerInHorizontal(getContext(), profilePage);
                break;
            }
            case 1:{
                Topic topic=(Topic) extData;
                // Action 1 opens nothing when extData is null. Otherwise the topic is passed under
                // model, and the detail click is logged after the page is pushed.
                if(extData==null){
                    return;
                }
                HashMap<String, Object> paramObjects = new HashMap<String, Object>();
                paramObjects.put("model", topic);
                TopicDetailsPage topicDetailPage = new TopicDetailsPage(ElmeTiaCore.getContext(), null, paramObjects);
                this.pushControllerInHorizontal(getContext(), topicDetailPage);

                Analytics.logEvent(ElmeTiaCore.getContext(), "elmetia_community_topic_detail_click", null);
                break;
            }
            default:{
                break;
            }
        }

    }

}
