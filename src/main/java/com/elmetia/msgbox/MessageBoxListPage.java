/*
 * Shows the user's inbox messages as a paged list and handles actions on each one. A load starts
 * with a latest-messages request whose result goes to NotificationPuller, then fetches pages of 15
 * through getMessageList. The page field serves as a cursor, set from each response's lastMsgId.
 * Rows are NotificationItems that report taps back through onAction, which routes them to delete,
 * promotion download, reward claim or deep-link requests. The title-bar right button depends on
 * feature flags and login state, and a login-status notification rebuilds it.
 */
package com.elmetia.msgbox;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.Persistence;
import com.lanvotec.util.SysUtils;
import com.elmetia.paging.GameInformPagination;
import com.elmetia.paging.GameRewardsPagination;
import com.elmetia.cell.NotificationItem;
import com.elmetia.core.CommunityController;
import com.elmetia.core.DefaultFeatureFlags;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.MessageStatusManager;
import com.elmetia.core.NotificationPuller;
import com.elmetia.core.api.ApiClient;
import com.elmetia.core.page.BasePage;
import com.elmetia.core.page.EventTracker;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.forum.BaseInfo;
import com.elmetia.forum.JSONModel;
import com.elmetia.forum.LinkContent;
import com.elmetia.forum.Notification;
import com.elmetia.forum.User;
import com.elmetia.login.KTLoginManager;
import com.elmetia.open.KTError;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTRewardItem;
import com.elmetia.profile.AccountSettingsPage;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.ToolUtils;
import com.elmetia.ui.DialogHelper;

import java.util.ArrayList;

public class MessageBoxListPage extends BasePage implements ViewActionListener {
    /**
     * Set by loadData and cleared when a page response arrives; onRefresh ignores pulls while it
     * is true.
     */
    private boolean loading;
    /**
     * Backing list for the adapter built on the first page. Later pages append to it, and
     * onDestroy sets it to null.
     */
    private ArrayList<ListItem> items;
    ListView listView;

    public MessageBoxListPage(Context context, Intent intent) {
        super(context, intent);
        // Sets status entry 1 of MessageStatusManager to false on creation; onDestroy does the
        // same.
        MessageStatusManager.setStatus(1, false);
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.msgbox_list_page;
    }

    @Override
    protected void onViewCreated(final Context context, View view) {
        super.onViewCreated(context, view);
        EventTracker.clearPending("action-open-msgbox");
        // The login-status observer is registered only when login is enabled, because with login
        // disabled the title bar does not depend on login state.
        if (!DefaultFeatureFlags.loginDisabled) {
            NotificationCenter.addObserver(this, "elmetia.notification.account.loginstatuschanged");
        }
        listView = (ListView) view.findViewById(ViewIds.msgbox_list);
        // The footer is added to the list before the adapter is bound, then collapsed with GONE
        // and a negative top padding equal to its height. shouldLoadMore and shouldStopLoadingMore
        // toggle these same two settings.
        listView.addFooterView(getFooterView());
        getFooterView().setVisibility(View.GONE);
        getFooterView().setPadding(0, -getFooterView().getHeight(), 0, 0);
        bindAdapter(listView);
        showLoading();
        loadData();
    }

    @Override
    protected View createTitleBar(final Context context) {
        TitleBarFactory.LoaderOptions options = new TitleBarFactory.LoaderOptions();
        options.title = context.getString(StringIds.msgbox_title);
        // There are three right-button variants. With login disabled it is a clear-all icon,
        // optionally with no back button; when logged in it opens account settings; otherwise it
        // is a text button that opens the login page.
        if (DefaultFeatureFlags.loginDisabled) {
            if (DefaultFeatureFlags.hideBackButton) {
                options.showBackButton = false;
            }
            options.rightButtonIcon = DrawableIds.msgbox_clear;
            options.rightButtonListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ListView listView = (ListView) getView().findViewById(ViewIds.msgbox_list);
                    String hint = context.getString(StringIds.msgbox_clear_confirm);
                    // The clear button does nothing when the list has no adapter or no rows, so an
                    // empty box never shows the confirmation.
                    if (listView == null || ItemAdapter.fromAdapterView(listView) == null || ItemAdapter.fromAdapterView(listView).getCount() <= 0) {
                        return;
                    }
                    DialogHelper.showMessageDialogWithIds(context, null, hint, StringIds.dialog_confirm, StringIds.dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Login is checked again after confirming, and no request is sent when
                            // requireLogin returns false.
                            if (!PageUtils.requireLogin(MessageBoxListPage.this)) {
                                return;
                            }
                            showLoading();
                            int tag = ApiClient.emptyMessageBox(new KTNetRequestListener() {
                                @Override
                                public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                                    hideLoading();
                                    if (success) {
                                        // On success the rows are cleared locally instead of
                                        // reloading, and the empty-message hint is shown.
                                        ItemAdapter adapter = ItemAdapter.fromAdapterView(listView);
                                        adapter.clear();
                                        adapter.refresh();
                                        TextView hint = (TextView) getView().findViewById(ViewIds.msgbox_empty_hint);
                                        hint.setVisibility(View.VISIBLE);
                                        hint.setText(StringIds.msgbox_empty);
                                    } else {
                                        PageUtils.showError(failureObj);
                                    }
                                }
                            });
                            addRequestTag(tag);
                            // Collapses the load-more footer as soon as the clear request is sent.
                            shouldStopLoadingMore();
                        }
                    }, true);
                }
            };
        } else if (KTLoginManager.isLoggedIn()) {
            options.rightButtonIcon = DrawableIds.account_settings;
            options.rightButtonListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AccountSettingsPage profilePagePage = new AccountSettingsPage(context, null);
                    pushControllerInHorizontal(context, profilePagePage);
                }
            };
        } else {
            options.rightButtonText = context.getString(StringIds.login);
            options.rightButtonListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PageUtils.showLoginPage(MessageBoxListPage.this);
                }
            };
        }
        return TitleBarFactory.createNavBar(context, this, options);
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
    }

    @Override
    public void onDestroy(Context context) {
        // Resets status entry 1 and empties CommunityController's shared unread and latest inform
        // collections, which are static, so leaving the message box clears them everywhere.
        MessageStatusManager.setStatus(1, false);
        items = null;
        CommunityController.unreadInforms.clear();
        CommunityController.latestInforms.clear();
        super.onDestroy(context);
    }

    /**
     * 第一次请求时要重置page
     */
    private int page = 0;

    /**
     * page is 0 on the first load and after a refresh. In that case the latest-message check runs
     * first with the last message id kept in preferences ("0" when none), and its callback
     * requests the list whether the check succeeded or not. Later calls go straight to requestPage
     * with the current cursor.
     */
    @Override
    protected void loadData() {
        loading = true;
        if (page == 0) {
            Context context = ElmeTiaCore.getContext();
            String lastMsgId = Persistence.getPreferences(context).getString("kt_query_last_msgid", "0");
            int tag = ApiClient.getLatestMessages(lastMsgId, new KTNetRequestListener() {
                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                    NotificationPuller.getInstance().handleResult(success, successObj, failureObj);
                    requestPage();
                }
            });
            addRequestTag(tag);
            return;
        }
        requestPage();
    }

    private void requestPage() {
        int pageSize = 15;
        int tag = ApiClient.getMessageList(page, pageSize, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                // Every response clears loading, even when the page was destroyed meanwhile, but
                // all view updates are skipped in that case.
                loading = false;
                if (!MessageBoxListPage.this.isDestroyed()) {
                    int pageSize = 15;
                    GameInformPagination pagination = null;
                    // curPage comes from the base page and is passed to showItems, which uses it
                    // to decide between replacing and appending rows.
                    int curPage = getCurrentPage();
                    hideLoading();
                    getPullRefreshView().finishRefresh();
                    if (success) {
                        pagination = (GameInformPagination) successObj;
                        if (pagination != null) {
                            ArrayList<JSONModel> models = pagination.getItems();
                            // An empty page shows the empty-message hint; a page with rows hides
                            // it.
                            if (models == null || models.size() == 0) {
                                //如果无消息，显示无消息提示
                                TextView hint = (TextView) getView().findViewById(ViewIds.msgbox_empty_hint);
                                hint.setVisibility(View.VISIBLE);
                                hint.setText(StringIds.msgbox_empty);
                            } else {
                                //消息，则不显示
                                TextView hint = (TextView) getView().findViewById(ViewIds.msgbox_empty_hint);
                                hint.setVisibility(View.GONE);
                            }
                            // The cursor becomes the numeric lastMsgId of this response, so the
                            // next non-first call sends a message id rather than a page count: a
                            // response with lastMsgId "120" makes the next request pass 120.
                            page = Integer.parseInt(pagination.lastMsgId);
                            showItems(toItems(models), curPage);
                            markRead(models);
                        }
                    } else {
                        KTError error = (KTError) failureObj;
                        KTLog.d("YpMsgBoxListPage", "postRequestStoreData failed, errorCode = " + error.code);
                        ToolUtils.showToast(error.description);
                    }
                    // onPageLoaded runs on every response to a live page, with failed set to
                    // !success and with a null pagination on failure.
                    onPageLoaded(pagination, !success, pageSize);
                }
            }
        });
        addRequestTag(tag);
    }

    private ArrayList<ListItem> toItems(ArrayList<JSONModel> models) {
        // A null model list gives an empty item list. Each model is cast to Notification and
        // wrapped together with this page.
        int len = models == null ? 0 : models.size();
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (int i = 0; i < len; i++) {
            NotificationItem item = new NotificationItem(this, (Notification) models.get(i));
            items.add(item);
        }
        return items;
    }

    public void updateItem(NotificationItem item) {
        // Removes the given row from the adapter and refreshes, doing nothing if the list view is
        // not found. deleteMessage calls it after a successful delete.
        ListView listView = (ListView) getView().findViewById(ViewIds.msgbox_list);
        if (listView != null) {
            final ItemAdapter adapter = ItemAdapter.fromAdapterView(listView);
            adapter.remove(item);
            adapter.refresh();
        }
    }

    private void showItems(ArrayList<ListItem> addItems, int curPage) {
        loading = false;
        ListView list = (ListView) getView().findViewById(ViewIds.msgbox_list);
        // On the first page the items list is replaced and a new adapter is set. On later pages
        // each new item gets the existing adapter, is appended to items, and the adapter is
        // refreshed once.
        if (isFirstPage(curPage)) {
            items = addItems;
            ItemAdapter adapter = new ItemAdapter(getContext(), list, items);
            list.setAdapter(adapter);
        } else {
            ItemAdapter adapter = ItemAdapter.fromAdapterView(list);
            int len = addItems == null ? 0 : addItems.size();
            for (int i = 0; i < len; i++) {
                ListItem item = addItems.get(i);
                item.setListAdapter(adapter);
                items.add(item);
            }
            adapter.refresh();
        }
    }

    /**
     * 将来自服务器数据中的读取状态标记
     */
    private void markRead(ArrayList<JSONModel> models) {
        final String KTNull = "";
        // Collects the ids of messages whose status is "0" and skips entries with a null status or
        // id. Each id gets a leading comma, which substring(1) strips before sending: statuses
        // "0", "1", "0" on ids 7, 8, 9 build ",7,9" and send "7,9". No request is made when
        // nothing matches, and the reply is ignored because the listener is null.
        final int len = models == null ? 0 : models.size();
        Notification model;
        String readedMsgIds = KTNull;
        for (int i = 0; i < len; i++) {
            model = (Notification) models.get(i);
            String status = model.status;
            String msgId = model.msgId;
            if (status == null || msgId == null) {
                continue;
            }
            if (status.equals("0")) {
                readedMsgIds += "," + msgId;
            }
        }
        Context context = getContext();
        String diviceId = SysUtils.generateDeviceId(context);
        String gameId = "" + BaseInfo.gameId;
        String loginUserId = null;
        User user = KTLoginManager.getLoginUser();
        if (null != user) {
            loginUserId = user.userToken;
        }
        if (!TextUtils.isEmpty(readedMsgIds)) {
            ApiClient.readMessages(readedMsgIds.substring(1), null);
        }
    }

    View footerView = getFooterView();

    @Override
    protected boolean shouldLoadMore() {
        // Expands the footer collapsed in onViewCreated by making it visible with 20 pixels of
        // vertical padding.
        getFooterView().setVisibility(View.VISIBLE);
        getFooterView().setPadding(0, 20, 0, 20);
        return true;
    }

    @Override
    protected boolean shouldStopLoadingMore() {
        getFooterView().setVisibility(View.GONE);
        getFooterView().setPadding(0, -getFooterView().getHeight(), 0, 0);
        return true;
    }

    @Override
    public void onBackPressed(Context context) {
        backInVertical(context);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // A refresh while a load is in flight is dropped, and only the pull indicator is finished.
        // Otherwise page is reset to 0 before reloadFromFirstPage, so the cursor starts over.
        if (!loading) {
            page = 0;
            reloadFromFirstPage();
        } else {
            getPullRefreshView().finishRefresh();
        }
    }

    public void onClick(View view) {
    }

    @Override
    protected int[] viewsHasClickEvent() {
        return null;
    }

    @Override
    protected void handleNotification(NotificationData notification) {
        // Only the login-status change is handled; the title bar is rebuilt so its right button
        // matches the new state.
        if ("elmetia.notification.account.loginstatuschanged".equals(notification.name)) {
            refreshTitleBar();
        }
    }

    @Override
    public int[] adapterViewIds() {
        return new int[]{ViewIds.msgbox_list};
    }

    private void deleteMessage(final ListItem item, final Notification model) {
        // Does nothing when requireLogin returns false. On success the row is removed locally
        // through updateItem and a toast is shown; on failure the error is displayed and the row
        // stays.
        if (PageUtils.requireLogin(this)) {
            showLoading();
            int tag = ApiClient.deleteMessage(model.msgId, new KTNetRequestListener() {
                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                    hideLoading();
                    if (success) {
                        updateItem((NotificationItem) item);
                        ToolUtils.showToast(StringIds.msgbox_deleted);
                    } else {
                        PageUtils.showError(failureObj);
                    }
                }
            });
            addRequestTag(tag);
        }
    }

    private void claimReward(final ListItem item, final Notification model) {
        if (PageUtils.requireLogin(this)) {
            showLoading();
            ApiClient.requestReward(model.msgId, new KTNetRequestListener() {
                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                    // The loader, row update and dialog are guarded by isDestroyed, but rewards
                    // are still dispatched if the page has already closed.
                    if (!isDestroyed()) {
                        hideLoading();
                    }
                    GameRewardsPagination pagination = null;
                    if (success) {
                        pagination = (GameRewardsPagination) successObj;
                        // Rewards are honoured only when the response's signature check against
                        // this msgId passes. Otherwise nothing follows beyond hiding the loader.
                        if (pagination.verifyMsgSignature(model.msgId)) {
                            if (!isDestroyed()) {
                                item.onEvent(1, 0, null);
                            }
                            ArrayList<KTRewardItem> rewards = new ArrayList<KTRewardItem>();
                            if (pagination != null) {
                                for (int i = 0; i < pagination.getItems().size(); i++) {
                                    KTRewardItem rewardItem = (KTRewardItem) pagination.getItems().get(i);
                                    rewards.add(rewardItem);
                                }
                            }
                            // Each returned item is cast to KTRewardItem and handed to
                            // CommunityController in one list.
                            CommunityController.getInstance().dispatchRewards(rewards);
                            if (!isDestroyed()) {
                                Context context = getContext();
                                DialogHelper.showMessageDialogWithIds(context, null, context.getString(StringIds.reward_claimed), StringIds.dialog_ok, StringIds.dialog_cancel, null, false);
                            }
                        }
                    } else {
                        PageUtils.showError(failureObj);
                    }
                }
            });
        }
    }

    public void onAction(ListItem item, int action, Object model) {
        // The model is always cast to Notification; action codes not listed, including 1, are
        // ignored.
        Notification notification = (Notification) model;
        switch (action) {
            case 0: // clicked
                PageUtils.showImageData(null, null, notification.iconUrl);
                break;
            case 2: // deleted
                deleteMessage(item, notification);
                break;
            case 3: // downloaded
                // Download reports the promotion with no listener and opens the download URL at
                // once, without waiting for the reply.
                int tag = ApiClient.requestPromotion(notification.msgId, null);
                addRequestTag(tag);
                ToolUtils.openUrl(notification.downloadUrl);
                break;
            case 4: // reward claimed
                claimReward(item, notification);
                break;
            case 5: // reward clicked
                fetchRewards(notification);
                break;
            default:
                break;
        }
    }

    public void fetchRewards(final Notification notification) {
        // Requests a deep link for this message with the device id. On success the link schema is
        // dispatched and the ElmeTia UI dismissed; on failure the error description is toasted and
        // its code logged.
        int tag = ApiClient.requestDeeplink(notification.msgId, SysUtils.generateDeviceId(ElmeTiaCore.getContext()), new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                if (success) {
                    LinkContent linkContent = (LinkContent) successObj;
                    CommunityController.getInstance().dispatchDeepLink(linkContent.linkSchema);
                    ElmeTia.dismiss();
                } else {
                    KTError error = (KTError) failureObj;
                    String hint = error.description;
                    int errorCode = error.code;
                    ToolUtils.showToast(hint);
                    KTLog.e("YpMsgBoxListPage", "getRewards failed, errorCode = " + errorCode);
                }
            }
        });
        addRequestTag(tag);
    }
}
