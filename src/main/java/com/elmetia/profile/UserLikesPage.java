/*
 * Shows a paged list of users fetched through AccountApi.getLikerList, eight per page.
 * onViewCreated installs an empty adapter and starts the first load. The callback in fetchPage
 * turns each returned User into a UserStatusCell, replaces the adapter on the first page or
 * appends on later ones, and hands the Paginator to onPageLoaded. On one's own profile, each
 * response's time is saved per user and the previously saved time is passed to every cell. Closing
 * the page then clears a message status.
 */
package com.elmetia.profile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.Persistence;
import com.elmetia.account.api.AccountApi;
import com.elmetia.cell.UserStatusCell;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.MessageStatusManager;
import com.elmetia.core.page.BasePage;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.forum.JSONModel;
import com.elmetia.forum.Paginator;
import com.elmetia.forum.User;
import com.elmetia.login.KTLoginManager;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;

import java.util.ArrayList;
import java.util.HashMap;

public class UserLikesPage extends BasePage implements ViewActionListener {

    private User user;
    private ArrayList<ListItem> items;
    /**
     * Static, so every instance shares it; each constructor resets it to "0", and fetchPage sends
     * it with the page number.
     */
    public static String pageCursor;
    private boolean isMyProfile;

    public UserLikesPage(Context context, Intent viewParams, HashMap<String, Object> paramObjects) {
        super(context, viewParams);
        // paramObjects must hold the viewed User under "model"; fetchPage and showItems read its
        // userId.
        user = (User) paramObjects.get("model");
        pageCursor = "0";
        isMyProfile = viewParams.getBooleanExtra("is_myprofile", false);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        ListView listView = (ListView) view.findViewById(ViewIds.likesListView);
        ItemAdapter adapter = new ItemAdapter(getContext(), listView, null);
        listView.setAdapter(adapter);
        bindAdapter(listView);
        // The request runs asynchronously, so the spinner shown right after it stays up until the
        // callback calls hideLoading.
        loadData();
        showLoading();
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.userLikesPage;
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarFactory.LoaderOptions options = new TitleBarFactory.LoaderOptions();
        options.showBackButton = true;
        if (isMyProfile) {
            options.title = ElmeTiaCore.getContext().getString(StringIds.likesTitle);
        } else {
            options.title = ElmeTiaCore.getContext().getString(StringIds.likesTitle);
        }
        return TitleBarFactory.createNavBar(context, this, options);
    }

    @Override
    public void onDestroy(Context context) {
        // Leaving one's own likes page sets status 16 to false in MessageStatusManager; the fields
        // are then nulled before the base teardown.
        if(isMyProfile)
            MessageStatusManager.setStatus(16, false);
        user = null;
        items = null;
        super.onDestroy(context);
    }

    @Override
    protected void loadData() {
        fetchPage();
    }

    private void fetchPage() {
        getContext();
        final int curPage = getCurrentPage();
        // The same page size goes to the server and to onPageLoaded, so both agree on what counts
        // as a full page.
        final int pageSize = 8;
        KTNetRequestListener requestListener = new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj,
                    Object failureObj) {
            	// The callback may arrive after the page has closed, so it returns before touching
            	// any view.
            	if (isDestroyed()) {
					return;
				}
                hideLoading();
                getPullRefreshView().finishRefresh();
                Paginator pagination = null;
                if (success) {
                    pagination = (Paginator) successObj;
                    ArrayList<JSONModel> models = pagination.getItems();
                    showItems(toItems(models), curPage);

                    // The new time is saved under "kt_query_user_likes" plus the user id. toItems
                    // has already read that key for this response, so the cells compare against
                    // the time saved by the previous load.
                    if(isMyProfile) {
                        SharedPreferences.Editor editor = Persistence.getEditor(getContext());
                        String key = "kt_query_user_likes" + user.userId;
                        editor.putLong(key, pagination.time);
                        Persistence.commitAsync(editor);
                    }
                    // Only the first page decides the empty view: a total of 0 or less shows it,
                    // and anything above hides it.
                    if (isFirstPage(curPage)) {
                        if(pagination.getTotal() <= 0)
                            getView().findViewById(ViewIds.emptyView).setVisibility(View.VISIBLE);
                        else
                            getView().findViewById(ViewIds.emptyView).setVisibility(View.GONE);
                    }
                } else {
                    PageUtils.showError(failureObj);
                }
                // Called on success and on failure alike; on failure pagination stays null and the
                // error flag is true.
                onPageLoaded(pagination, !success, pageSize);
            }
        };
        int tag = AccountApi.getLikerList(user.userId, pageCursor, curPage,
        		pageSize, requestListener);
        addRequestTag(tag);
    }

    private ArrayList<ListItem> toItems(ArrayList<JSONModel> models) {
        // A null model list yields an empty item list. lastQueryTime stays 0 when the profile is
        // not one's own or no time was saved yet.
        int len = models == null ? 0 : models.size();
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        ListItem item;
        long lastQueryTime = 0;

        if(isMyProfile)
            lastQueryTime = Persistence.getPreferences(getContext())
                 .getLong("kt_query_user_likes" + KTLoginManager.getLoginUser().userId, 0);

        for (int i = 0; i < len; i++) {
            item = new UserStatusCell((User) models.get(i), this, lastQueryTime, isMyProfile);
            items.add(item);
        }
        return items;
    }

    private void showItems(ArrayList<ListItem> addItems, int page) {
        int tvtext = 0;
        // The empty text depends on whether the viewed user's id equals the logged-in user's id,
        // compared with equals.
        TextView tv = (TextView)getView().findViewById(ViewIds.emptyView);
        //test if it's current user's like list

        if(KTLoginManager.getLoginUser()!=null && (user.userId).equals(KTLoginManager.getLoginUser().userId)){
        	tvtext = StringIds.myLikesEmpty;
            tv.setText(tvtext);
        }else{
        	tvtext= StringIds.userLikesEmpty;
            tv.setText(tvtext);
        }

        ListView listView = (ListView) getView().findViewById(ViewIds.likesListView);
        // The first page gets a fresh adapter over its items and keeps that list in the items
        // field; later pages append to the existing adapter and refresh it.
        if (isFirstPage(page)) {
            this.items = addItems;
            ItemAdapter adapter = new ItemAdapter(getContext(), listView,
                    items);
            listView.setAdapter(adapter);
        } else {
            ItemAdapter adapter = (ItemAdapter) listView.getAdapter();
            adapter.addAll(addItems);
            adapter.refresh();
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
        // Pull-to-refresh restarts from the first page, which makes showItems replace the adapter.
        reloadFromFirstPage();
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onAction(ListItem item, int action, Object obj) {
        // Action 1 from a cell opens the profile of the object the cell passes; every other action
        // is ignored.
        switch (action) {
        case 1:
            PageUtils.openUserProfile(this, obj);
            break;
        default:
            break;
        }
    }

    @Override
    public int[] adapterViewIds() {
        return new int[] { ViewIds.likesListView };
    }
}
