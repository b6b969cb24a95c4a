/*
 * Shows a paged list of community topics for one category, with a search header that can swap the
 * list for search results. loadData sends the request to loadTopics or searchTopics. Each callback
 * turns FeedItem models into TopicCell2 or PromotionCell2 rows through buildItems, draws them with
 * showItems or showSearchItems, and reports the page to onPageLoaded. The searching and
 * searchRequested flags decide which request loadData makes and whether a search response gets
 * drawn. lastPagination keeps the first topic page so that clearing a search can redraw it at once
 * before reloading.
 */
package com.elmetia.community.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.lanvotec.util.DisplayUtil;
import com.lanvotec.util.KTLog;
import com.elmetia.analytics.Analytics;
import com.elmetia.cell.PromotionCell2;
import com.elmetia.cell.TopicCell2;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.BasePage;
import com.elmetia.core.page.EventTracker;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.forum.AppDetail;
import com.elmetia.forum.BaseInfo;
import com.elmetia.forum.FeedItem;
import com.elmetia.forum.JSONModel;
import com.elmetia.forum.Paginator;
import com.elmetia.forum.Topic;
import com.elmetia.open.KTError;
import com.elmetia.ui.ListPaginator.PageInfo;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.ToolUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class TopicListController extends BasePage implements TextWatcher, ViewActionListener {
    /**
     * Static, so every instance shares it. The constructor overwrites it from the "category_id"
     * extra (0 when missing), onCategorySelected changes it, and both requests read it.
     */
    public static int categoryId = 0;

    /**
     * Page info captured in onViewCreated. The search button resets it and installs it as the
     * paginator's page info, so each search starts from fresh paging.
     */
    private PageInfo pendingSearchItem;
    /**
     * Set true just before a search request. The search callback draws results only while it is
     * still true, so typing or clearing (both set it false) makes a response already in flight be
     * ignored.
     */
    private boolean searchRequested;
    /**
     * True once search results are on screen and false once a topic page is shown. loadData reads
     * it, so paging while results are shown requests the search again instead of the topic list.
     */
    private boolean searching;
    /**
     * Rows behind the topic adapter. A first page replaces the list and later pages append to it.
     */
    private ArrayList<ListItem> topicItems;
    private ViewGroup headerView;
    /**
     * Most recent first-page topic response, redrawn by restoreLastPage when a search is cleared.
     */
    private Paginator lastPagination;

    /**
     * The six observed notifications are handled in handleNotification.
     */
    public TopicListController(Context context, Intent intent, HashMap<String, Object> payload) {
        super(context, intent, payload);
        categoryId = intent.getIntExtra("category_id", 0);
        NotificationCenter.addObserver(this, "com.elmetia.notification.account.loginorregister.finish");
        NotificationCenter.addObserver(this, "elmetia.notification.community.deletedtopic");
        NotificationCenter.addObserver(this, "elmetia.notification.community.createdtopic");
        NotificationCenter.addObserver(this, "com.elmetia.notification.account.login.cancel");
        NotificationCenter.addObserver(this, "elmetia.notification.community.createdreply");
        NotificationCenter.addObserver(this, "elmetia.notification.community.deletedreply");
        setNavigationContentManager(EventTracker.getNavigationContentManager());
    }

    @Override
    protected View createView(Context context) {
        View root = super.createView(context);

        Activity activity = (Activity) ElmeTiaCore.getContext();
        // Inflated without a parent so that it can be added as a list header below.
        headerView = (ViewGroup)activity.getLayoutInflater().inflate(LayoutIds.topicSearchHeader, null);

        // hide search button default
        TextView searchButton = (TextView) headerView.findViewById(ViewIds.searchButton);
        // The search button shows only after text is typed (updateSearchButton(true) in
        // afterTextChanged).
        searchButton.setVisibility(View.GONE);

        // bind search input
        bindSearchInput(headerView);

        // add header view to list view
        ListView listView = (ListView)root.findViewById(ViewIds.topicListView);
        PageUtils.clearFocusOnScroll(listView);
        // Added as a non-selectable header and kept hidden until showItems draws a topic page.
        listView.addHeaderView(headerView, null, false);
        headerView.setVisibility(View.GONE);

        return root;
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);

        ListView listView = (ListView) view.findViewById(ViewIds.topicListView);
        // Starts with an empty adapter; the first showItems or showSearchItems call replaces it
        // with one over real rows.
        initAdapter(view);
        bindAdapter((AdapterView)listView);

        // Captured here so that the search button can reuse this page-info object later.
        pendingSearchItem = getPageInfo();
        searchRequested = false;
        // load the data
        showLoading();
        loadData();
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.topicListPage;
    }

    @Override
    public void onDestroy(Context context) {
        // Removing this page as watcher stops text changes from reaching it after destruction;
        // afterTextChanged also checks isDestroyed.
        EditText editText = (EditText) getView().findViewById(ViewIds.searchInput);
        DisplayUtil.hideKeyboard(editText);
        editText.removeTextChangedListener(this);
        topicItems = null;
        pendingSearchItem = null;
        super.onDestroy(context);
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        // Posts to refreshHandler 300 ms after each resume, which offers the category picker if a
        // share is pending.
        refreshHandler.sendEmptyMessageDelayed(0, 300);
    }

    @Override
    public void onPause(Context context) {
        DisplayUtil.hideKeyboard(getView());
        super.onPause(context);
    }

    private void showCategoryPicker() {
        // Stops here when PageUtils.requireLogin returns false.
        if (!PageUtils.requireLogin(TopicListController.this)) {
            return;
        }

        DisplayUtil.hideKeyboard(getView());
        ArrayList<BaseInfo.TopicCategory> categories = BaseInfo.topicCategories;
        Context context = getContext();
        // Lists BaseInfo.topicCategories. Choosing one opens PublishTopicPage with that category's
        // id under the "category-id" extra.
        PageUtils.showMenu(context, context.getString(StringIds.selectTopicCategory), categories, 0, getView(), new PageUtils.MenuListener() {
            @Override
            public void onItemSelected(int index, Object object) {
                BaseInfo.TopicCategory tc = (BaseInfo.TopicCategory) object;
                Intent intent = new Intent();
                intent.putExtra("category-id", tc.id);
                PublishTopicPage page = new PublishTopicPage(getContext(), intent, null);
                pushControllerInHorizontal(getContext(), page);
            }

            @Override
            public String getItemTitle(Object object) {
                BaseInfo.TopicCategory tc = (BaseInfo.TopicCategory) object;
                return tc.name;
            }

            @Override
            public void onMenuDismissed() {
                // On dismissal, pending share actions are cleared.
                ShareActions.clearShareActions();
            }
        });
    }

    /**
     * Bound to the main looper, so showPickerIfNeeded runs on the UI thread. It returns early if
     * the page was destroyed during the delay.
     */
    private Handler refreshHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (isDestroyed()) {
                return;
            }
            showPickerIfNeeded();
        }
    };

    private void showPickerIfNeeded() {
        if (isDestroyed()) {
            return;
        }
        // The picker appears only while an image share or a screenshot share is pending.
        if (ShareActions.isImageSharePending() || ShareActions.isScreenshotSharePending()) {
            showCategoryPicker();
        }
    }

    /************************************** ListItem ********************************************/
    private void initAdapter(View view) {
        Activity activity = (Activity) getContext();
        ListView listView = (ListView) view.findViewById(ViewIds.topicListView);
        ItemAdapter adapter = new ItemAdapter(activity, (AdapterView) listView, null);
        listView.setAdapter(adapter);
    }

    /************************************** Searching ********************************************/
    private void updateSearchButton(boolean searching) {
        Context context = getContext();
        TextView searchButton = (TextView) getView().findViewById(ViewIds.searchButton);
        if (null == searchButton) {
            return;
        }

        if (searching) {
            String text = context.getString(StringIds.search);
            searchButton.setText(text);
            searchButton.setVisibility(View.VISIBLE);
        } else {
            String text = context.getString(StringIds.searchButtonDefault);
            searchButton.setText(text);
            searchButton.setVisibility(View.GONE);
        }
    }

    private void searchTopics(int categoryId) {
        // The value from getTotalCount is passed to TopicApi.searchTopics along with the query
        // text.
        long requestTime = getTotalCount();
        EditText searchView = (EditText) getView().findViewById(ViewIds.searchInput);
        // A search always asks for page 0 with 20 results, and the callback draws it as page 0,
        // replacing the list.
        int pageNumber = 0;
        final int pageSize = 20;

        showLoading();
        int tag = TopicApi.searchTopics(categoryId, searchView.getText().toString(), pageNumber, pageSize, requestTime, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean success, Object successObj, Object failureObj) {
                getPullRefreshView().finishRefresh();
                hideLoading();
                Paginator pagination = null;
                // Clearing the flag here means that only one response per request is drawn.
                if (searchRequested) {
                    searchRequested = false;

                    if (success) {
                        pagination = (Paginator)successObj;
                        if (null != pagination) {
                            // Limit to 20
                            if (pagination.getTotal() > pageSize) {
                                pagination.setTotal(pageSize);
                            }

                            // update ui
                            ArrayList<JSONModel> models = pagination.getItems();
                            // With no matches, a toast is shown, and showSearchItems still
                            // replaces the list with an empty adapter.
                            if (models.size() == 0) {
                                ToolUtils.showToast(StringIds.noSearchResult);
                            }
                            showSearchItems(buildItems(models), 0);
                        }
                    } else {
                        KTError error = (KTError)failureObj;
                        KTLog.d("YpTopicListPage", "postSearch failed, errorCode = " + error.code);
                        ToolUtils.showToast(error.description);
                    }
                }
                // Runs for every response. A response that arrives after searchRequested was
                // cleared reports a null pagination with a success flag, and a failure reports
                // null with the error flag.
                onPageLoaded(pagination, !success, 20);
            }
        });

        // Records the request tag with the base page.
        addRequestTag(tag);
    }

    private void bindSearchInput(View view) {
        EditText searchView = (EditText) view.findViewById(ViewIds.searchInput);
        searchView.addTextChangedListener(this);
    }

    /*************************************** TextWatcher ************************************************/
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Empty text leaves search mode, redraws the first topic page and requests it again. Non-empty text shows
     * the clear and search buttons and drops any in-flight search result.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (isDestroyed()) {
            return;
        }

        ImageView deleteButton = (ImageView) getView().findViewById(ViewIds.searchClearButton);

        String text = s.toString();
        if (text.length() == 0) {
            // clear the content
            deleteButton.setVisibility(View.INVISIBLE);
            TextView searchButton = (TextView) getView().findViewById(ViewIds.searchButton);
            searchButton.setVisibility(View.GONE);
            clearSearch();
            DisplayUtil.hideKeyboard(getView());
        } else {
            deleteButton.setVisibility(View.VISIBLE);
            // Typing drops any pending search and leaves search mode. A response already in flight
            // is then ignored, and the next loadData requests topics.
            searchRequested = false;
            searching = false;
            updateSearchButton(true);
        }
    }

    /**
     * Used when the category changes. It resets paging and requests again, whereas clearSearch
     * redraws the cached lastPagination and then requests the first topic page again.
     */
    private void resetAndReload() {
        searchRequested = false;
        searching = false;
        if (searchRequested) {
            getPullRefreshView().finishRefresh();
        }
        updateSearchButton(false);
        if (null != getPagination()) {
            // Resetting page info makes reloadFromFirstPage start paging from the beginning for
            // the new category.
            getPagination().resetPageInfo();
        }
        reloadFromFirstPage();
    }

    /**
     * Leaves search mode and resets paging. It redraws the cached first topic page at once, then
     * requests the first page again so the list refreshes.
     */
    private void clearSearch() {
        searchRequested = false;
        searching = false;
        if (searchRequested) {
            getPullRefreshView().finishRefresh();
        }
        updateSearchButton(false);
        if (null != getPagination()) {
            getPagination().resetPageInfo();
        }
        restoreLastPage();
        reloadFromFirstPage();
    }
    private void restoreLastPage() {
        // When no first topic page has loaded yet, nothing is redrawn and the list keeps its
        // current rows until the reload answers.
        if (null != lastPagination) {
            showPagination(lastPagination);
        }
    }

    @Override
    protected void loadData() {
        // Search mode re-arms searchRequested so that the search callback will draw its result.
        if (searching) {
            searchRequested = true;
            searchTopics(categoryId);
        } else {
            loadTopics(categoryId);
        }
    }

    private void loadTopics(final int categoryId) {
        getContext();
        // Search controls stay disabled while the topic request runs. The callback re-enables them
        // whether the request succeeds or fails.
        setSearchEnabled(false);
        final int pageNumber = getCurrentPage();
        final int pageSize = 15;

        // The "more" event is tracked only when loading past the first page while rows are already
        // shown.
        if (pageNumber > 0 && topicItems != null && !topicItems.isEmpty()) {
            Analytics.trackEvent(getContext(), "elmetia_community_topic_more");
        }

        int tag = TopicApi.getTopicList(categoryId, pageNumber, pageSize, getTotalCount(), new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean success, Object successObj, Object failureObj) {
                getPullRefreshView().finishRefresh();
                setSearchEnabled(true);
                Paginator pagination = null;
                hideLoading();
                if (success) {
                    pagination = (Paginator)successObj;
                    // Only first-page responses refresh lastPagination. A successful but null
                    // response also stores null.
                    if (isFirstPage(pageNumber)) {
                        lastPagination = pagination;
                    }
                    // update ui
                    if (pagination != null) {
                        ArrayList<JSONModel> models = pagination.getItems();
                        showItems(buildItems(models), pageNumber);
                    }
                } else {
                    KTError error = (KTError) failureObj;
                    KTLog.d("YpTopicListPage", "postRequestTopicData failed, errorCode = " + error.code);
                    ToolUtils.showToast(error.description);
                }

                // Reports the page to onPageLoaded with the 15-item page size, including on
                // failure, when pagination is null.
                onPageLoaded(pagination, !success, pageSize);
            }
        });

        addRequestTag(tag);
    }

    private void setSearchEnabled(boolean enabled) {
        EditText e = (EditText) getView().findViewById(ViewIds.searchInput);
        if (null != e) {
            e.setEnabled(enabled);
        }
        TextView b = (TextView) getView().findViewById(ViewIds.searchButton);
        if (null != b) {
            b.setEnabled(enabled);
        }
        ImageView iv = (ImageView) getView().findViewById(ViewIds.searchClearButton);
        if (null != iv) {
            iv.setEnabled(enabled);
        }
    }

    /**
     * Each model is cast to FeedItem. Topic content becomes a TopicCell2, and AppDetail content
     * becomes a PromotionCell2 that receives its index i. Other content types are skipped, so the
     * row count can be lower than the model count. A null list yields an empty list.
     */
    private ArrayList<ListItem> buildItems(ArrayList<JSONModel> models) {
        int i;
        int len = (models == null) ? 0 : models.size();

        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (i = 0; i < len; ++i) {
            FeedItem tm = (FeedItem) models.get(i);
            if (tm.content instanceof Topic) {
                TopicCell2 item = new TopicCell2(this, (Topic) tm.content);
                items.add(item);
            } else if (tm.content instanceof AppDetail) {
                PromotionCell2 item = new PromotionCell2((AppDetail) tm.content, this, i);
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Draws the cached response as page 0, which replaces the adapter.
     */
    private void showPagination(Paginator pagination) {
        ArrayList<JSONModel> models = pagination.getItems();
        showItems(buildItems(models), 0);
    }

    /**
     * Leaves search mode. The header is added again if the list has none; otherwise it is made
     * visible.
     */
    private void showItems(ArrayList<ListItem> items, int pageNumber) {
        searching = false;
        ListView listView = (ListView) getView().findViewById(ViewIds.topicListView);
        if (listView.getHeaderViewsCount() <= 0) {
            listView.addHeaderView(headerView, null, false);
        } else {
            headerView.setVisibility(View.VISIBLE);
        }

        if (listView != null) {

            // A first page gets a new adapter over the rows and makes them the new topicItems.
            // Later pages attach each row to the current adapter, append it to topicItems, and
            // refresh.
            if (isFirstPage(pageNumber)) {
                topicItems = items;
                ItemAdapter adapter = new ItemAdapter(getContext(), (AdapterView) listView, topicItems);
                listView.setAdapter(adapter);
            } else {
                ItemAdapter adapter = ItemAdapter.fromAdapterView((AdapterView) listView);
                int i;
                int len = (items == null) ? 0 : items.size();
                for (i = 0; i < len; ++i) {
                    ListItem listItem = items.get(i);
                    listItem.setListAdapter(adapter);
                    topicItems.add(listItem);
                }
                adapter.refresh();
            }
        }
    }

    /**
     * Enters search mode. A first page installs a new adapter over the results and leaves
     * topicItems untouched. Later pages add to the current adapter.
     */
    private void showSearchItems(ArrayList<ListItem> items, int pageNumber) {
        searching = true;
        ListView listView = (ListView) getView().findViewById(ViewIds.topicListView);
        if (isFirstPage(pageNumber)) {
            ItemAdapter adapter = new ItemAdapter(getContext(), (AdapterView) listView, items);
            listView.setAdapter(adapter);
        } else {
            ItemAdapter adapter = ItemAdapter.fromAdapterView((AdapterView) listView);
            adapter.addAll(items);
            adapter.refresh();
        }
    }

    @Override
    protected boolean shouldLoadMore() {
        View footer = getFooterView();

        ListView listView = (ListView) getView().findViewById(ViewIds.topicListView);
        // Adds the footer on every call. shouldStopLoadingMore removes it.
        listView.addFooterView(footer);

        return true;
    }

    @Override
    protected boolean shouldStopLoadingMore() {
        ListView listView = (ListView) getView().findViewById(ViewIds.topicListView);
        listView.removeFooterView(getFooterView());

        return true;
    }

    @Override
    public int[] viewsHasClickEvent() {
        int[] ids = new int[]{ViewIds.newTopicButton, ViewIds.topicListActionButton, ViewIds.searchClearButton, ViewIds.searchButton};
        return ids;
    }

    /**
     * Called by TopicMainController when a category is picked from its menu. Picking the current
     * category again only tracks the click and does not reload.
     */
    void onCategorySelected(int categoryId, String categoryName) {
        if (isDestroyed()) {
            return;
        }

        Analytics.trackEvent(getContext(), "elmetia_community_topic_category_click");
        if (TopicListController.categoryId != categoryId) {
            TopicListController.categoryId = categoryId;
            resetAndReload();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ViewIds.newTopicButton) {
            showCategoryPicker();
            return;
        } else if (id == ViewIds.searchClearButton) {
            EditText searchView = (EditText) getView().findViewById(ViewIds.searchInput);
            // Setting empty text triggers afterTextChanged, which clears the search and reloads
            // the first topic page.
            searchView.setText("");
            DisplayUtil.hideKeyboard(getView());
            return;
        } else if (id == ViewIds.searchButton) {
            // Marks the search as wanted, hides the button, and resets paging to pendingSearchItem
            // before searching in the current category.
            searchRequested = true;
            updateSearchButton(false);
            pendingSearchItem.reset();
            getPagination().setPageInfo(pendingSearchItem);

            searchTopics(categoryId);
        }
    }

    @Override
    public void onRefresh() {
        KTLog.v("YpTopicListPage", "TopicList refresh...");
        super.onRefresh();
        reloadFromFirstPage();
        DisplayUtil.hideKeyboard(getView());
    }

    @Override
    public void handleNotification(NotificationData notification) {
        String notificationName = notification.name;
        // Finishing login or registration causes no action here.
        if ("com.elmetia.notification.account.loginorregister.finish".equals(notificationName)) {

        } else if (notification.matchesName("elmetia.notification.community.deletedtopic")
                || notification.matchesName("elmetia.notification.community.createdtopic")
                || notification.matchesName("elmetia.notification.community.deletedreply")
                || notification.matchesName("elmetia.notification.community.createdreply")) {
            // Creating or deleting a topic or reply reloads the list from the first page.
            reloadFromFirstPage();
        } else if (notification.matchesName("com.elmetia.notification.account.login.cancel")) {
            // A cancelled login drops pending shares, so showPickerIfNeeded finds none on the next
            // resume.
            if (ShareActions.isImageSharePending() || ShareActions.isScreenshotSharePending()) {
                ShareActions.clearShareActions();
            }
        }
    }

    @Override
    public void onAction(ListItem item, int action, Object data) {
        // Action 0 opens a user profile for data. Action 1 opens TopicDetailsPage with data under
        // "model". Actions 2 and 1001 show an image from data cast to String. Other codes do
        // nothing.
        switch (action) {
            case 0:
                PageUtils.openUserProfile(this, data);
                break;
            case 1:
                Intent intent = new Intent();
                intent.putExtra("from_topic_list", true);
                HashMap<String, Object> p = new HashMap<String, Object>();
                p.put("model", data);
                TopicDetailsPage page = new TopicDetailsPage(getContext(), intent, p);
                pushControllerInHorizontal(getContext(), page);
                Analytics.trackEvent(ElmeTiaCore.getContext(), "elmetia_community_topic_detail_click");
                break;
            case 2:
            case 1001:
                PageUtils.showImageData(null, null, (String)data);
                break;
        }
    }

    @Override
    public int[] adapterViewIds() {
        return new int[] {ViewIds.topicListView};
    }
}
