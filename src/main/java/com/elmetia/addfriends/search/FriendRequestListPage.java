/*
 * Lists incoming friend requests and lets the user accept, reject, or clear all of them, keeping a
 * stored request counter in step. loadData, after a login check, queries one page of requests; the
 * first page builds the adapter and later pages are appended to it. Accepting or rejecting removes
 * the row by request id and decrements the counter, and the page leaves by itself when no rows
 * remain. Clearing all resets the counter to 0 and closes the page. On destroy it posts whether
 * any requests are left and nulls the list view, so replies that arrive later no longer touch the
 * list.
 */
package com.elmetia.addfriends.search;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.elmetia.addfriends.api.NearbyApi;
import com.elmetia.analytics.Analytics;
import com.elmetia.cell.ProfileCell;
import com.elmetia.core.FriendPuller;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.MessageStatusManager;
import com.elmetia.core.page.BasePage;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.ui.DialogHelper;
import com.elmetia.forum.ChatRequestStatus;
import com.elmetia.forum.FriendRequest;
import com.elmetia.forum.JSONModel;
import com.elmetia.forum.Paginator;
import com.elmetia.open.KTError;
import com.elmetia.profile.ProfileController;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.ToolUtils;
import com.elmetia.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendRequestListPage extends BasePage implements ViewActionListener {

    private ListView listView;
    /**
     * Passed with every page query together with the page number; this class never assigns it, so
     * it keeps its default of 0.
     */
    private long cursor;

    public FriendRequestListPage(Context context, Intent intent) {
        super(context, intent);
        // Done in the constructor, so status 4 is already set to false before any view exists or
        // any request is sent.
        MessageStatusManager.setStatus(4, false);
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.elmetia_friend_requests;
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        findViews();
        initData();
    }

    private void findViews() {
        listView = (ListView) getView().findViewById(ViewIds.apply_add_friends_list_view);
    }

    private void initData() {
        loadData();
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarFactory.LoaderOptions options = new TitleBarFactory.LoaderOptions();
        options.showBackButton = true;
        options.title = ElmeTiaCore.getContext().getResources()
                .getString(StringIds.add_friend_request_list);
        options.rightButtonIcon = DrawableIds.elmetia_clear_button;
        options.rightButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Context context = getContext();

                DialogHelper.showMessageDialogWithIds(context, null,
                        context.getString(StringIds.are_you_sure_you_want_to_clear_all_requests),
                        StringIds.ok,
                        StringIds.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Login is checked only once the dialog callback runs, so the
                                // confirmation dialog appears even when the user is logged out.
                                if (!PageUtils.requireLogin(FriendRequestListPage.this)) {
                                    return;
                                }

                                showLoading();
                                int tag = NearbyApi.clearFriendRequests(new KTNetRequestListener() {

                                    @Override
                                    public void onNetRequestComplete(KTNetRequest req, boolean succeed, Object data, Object error) {
                                        hideLoading();
                                        if (succeed) {
                                            Context context = ElmeTiaCore.getContext();
                                            // Once every request is cleared, the stored count
                                            // drops to 0 and the page is closed instead of being
                                            // redrawn.
                                            Tools.setFriendRequestNum(context, 0);
                                            FriendRequestListPage.this.close(context, null, null);
                                        } else {
                                            // The failure payload is cast to KTError and only its
                                            // description is shown.
                                            KTError err = (KTError) error;
                                            ToolUtils.showToast(err.description);
                                        }
                                    }

                                });
                                addRequestTag(tag);
                            }

                        }, true);
            }
        };
        return TitleBarFactory.createNavBar(context, this, options);
    }

    @Override
    public void onDestroy(Context context) {
        // The adapter has to be read before listView is nulled below. arg1 is 1 when there is no
        // adapter or it has no rows, and 0 otherwise.
        ItemAdapter adapter = ItemAdapter.fromAdapterView(listView);
        boolean hasNoRequests = adapter == null || adapter.getCount() == 0;
        NotificationData nd = new NotificationData("com.elmetia.notification.friend.ui.clear.newrequests");
        nd.arg1 = hasNoRequests ? 1 : 0;
        NotificationCenter.postNotification(nd);
        // With listView null, removeRequest returns early for any accept or reject reply that
        // arrives after the page is gone.
        listView = null;
        FriendPuller.getInstance().notifyDataChanged(false);
        super.onDestroy(context);
    }

    @Override
    protected void loadData() {
        if (!PageUtils.requireLogin(this)) {
            return;
        }

        queryPage();
    }

    private void queryPage() {
        // The page number is captured when the request starts, so applyItems receives the page
        // that was asked for, not whatever page is current when the reply arrives.
        final int curPage = getCurrentPage();
        int pageSize = 200;
        showLoading();
        int tag = NearbyApi.queryFriendRequests(curPage, pageSize, cursor, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                // hideLoading runs before the destroyed check here, so the loading view is hidden
                // even for a page that has already been destroyed.
                hideLoading();
                if (isDestroyed()) {
                    return;
                }
                Paginator pagination = null;
                if (success) {
                    pagination = (Paginator) successObj;
                    // A successful reply is taken to carry a non-null paginator; its items go
                    // through convertModels, which treats a null list as empty.
                    ArrayList<JSONModel> requests = pagination.getItems();
                    applyItems(convertModels(requests), curPage);
                } else {
                    KTError error = (KTError) failureObj;
                    ToolUtils.showToast(error.description);
                }
                // onPageLoaded runs on both outcomes. On failure, pagination is null and the failure
                // flag is true.
                onPageLoaded(pagination, !success, pageSize);
            }
        });
        addRequestTag(tag);
    }

    private ArrayList<ListItem> convertModels(ArrayList<JSONModel> models) {
        int len = models == null ? 0 : models.size();
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (int i = 0; i < len; i++) {
            FriendRequest model = (FriendRequest) models.get(i);
            ProfileCell item = new ProfileCell(model, this);
            items.add(item);
        }
        return items;
    }

    private void applyItems(ArrayList<ListItem> addItems,
                            int page) {
        // The first page replaces the adapter. Later pages cast the current adapter and append to
        // it, so they rely on a first page having set it.
        if (isFirstPage(page)) {
            ItemAdapter adapter = new ItemAdapter(this.getContext(), listView, addItems);
            listView.setAdapter(adapter);
        } else {
            ItemAdapter adapter = (ItemAdapter) listView.getAdapter();
            adapter.addAll(addItems);
            adapter.refresh();
        }
    }

    public void removeRequest(FriendRequest model) {
        // Returns when the page has been destroyed or the request has no id, so nothing is looked
        // up.
        if (listView == null || model.requestId == null) {
            return;
        }
        ItemAdapter adpter = ItemAdapter.fromAdapterView(listView);
        // The row's model is found by requestId and then removed; refresh redraws the list.
        adpter.removeModel(adpter.getModel(model.requestId));
        adpter.refresh();
        // Removing the last request also leaves the page horizontally.
        if (adpter.getCount() <= 0) {
            backInHorizontal(getContext());
        }
    }

    @Override
    protected boolean shouldLoadMore() {
        return true;
    }

    @Override
    protected boolean shouldStopLoadingMore() {
        return true;
    }

    @Override
    public int[] viewsHasClickEvent() {
        return null;
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // The pull indicator is finished right after the base refresh, without waiting for any
        // query to complete.
        getPullRefreshView().finishRefresh();
    }

    public void onClick(View arg0) {
        return;
    }

    private void rejectRequest(final FriendRequest model) {
        if (!PageUtils.requireLogin(this)) {
            return;
        }

        showLoading();
        int tag = NearbyApi.rejectFriendRequest(model.requestId, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                hideLoading();
                if (success) {
                    Context context = ElmeTiaCore.getContext();
                    // The stored count is read and written back one lower, for example 3 becomes
                    // 2, before the row is removed.
                    Tools.setFriendRequestNum(context, Tools.getFriendRequestNum(context) - 1);
                    removeRequest(model);
                } else {
                    PageUtils.showError(failureObj);
                }
            }
        });
        addRequestTag(tag);
    }

    private void acceptRequest(final FriendRequest model) {
        if (!PageUtils.requireLogin(this)) {
            return;
        }

        showLoading();
        int tag = NearbyApi.acceptFriendRequest(model.requestId, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                hideLoading();
                if (success) {
                    Context context = getContext();
                    Tools.setFriendRequestNum(context, Tools.getFriendRequestNum(context) - 1);
                    removeRequest(model);
                    // The toast and notification come after removeRequest, so they still run even
                    // when the page is already gone and the row step did nothing.
                    ToolUtils.showToast(StringIds.have_become_friends);
                    NotificationData nd = new NotificationData("com.elmetia.notification.friend.request.accepted");
                    ChatRequestStatus acceptModel = (ChatRequestStatus) successObj;
                    // The reply's requestStatus field is overwritten with the requester's nickname
                    // before the status object is posted as the notification payload.
                    acceptModel.requestStatus = model.user.nickname;
                    nd.payload = acceptModel;
                    NotificationCenter.postNotification(nd);
                } else {
                    PageUtils.showError(failureObj);
                }
            }
        });
        addRequestTag(tag);
    }

    /**
     * Action 1 accepts and 2 rejects the request in model; 3 tracks an analytics event and pushes
     * a profile controller with the model under the key "model".
     */
    public void onAction(ListItem item, int action, Object model) {
        switch (action) {
            case 1:
                acceptRequest((FriendRequest) model);
                break;
            case 2:
                rejectRequest((FriendRequest) model);
                break;
            case 3: {
                HashMap<String, Object> params = new HashMap<String, Object>();
                Analytics.trackEvent(ElmeTiaCore.getContext(), "elmetia_cross_active_users_main");
                params.put("model", model);
                ProfileController controller = new ProfileController(ElmeTiaCore.getContext(), null, params);
                pushControllerInHorizontal(ElmeTiaCore.getContext(), controller);
                break;
            }
        }
    }

    @Override
    public int[] adapterViewIds() {
        return new int[]{
                ViewIds.apply_add_friends_list_view
        };
    }

}
