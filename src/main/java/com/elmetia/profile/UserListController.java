/*
 * Paged list of users tied to the User passed in as "model". onViewCreated shows loading and calls
 * loadData, which calls fetchPage. fetchPage asks SocialApi.loadUserList for that user's id and
 * turns the returned models into ProfileItems. showItems replaces the adapter on the first page
 * and appends on later pages. Item action 1 opens the tapped user's profile. onDestroy clears user
 * and items and sets ProfileController.needsRefresh.
 */
package com.elmetia.profile;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.cell.ProfileItem;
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
import com.elmetia.social.api.SocialApi;

import java.util.ArrayList;
import java.util.HashMap;

public class UserListController extends BasePage implements ViewActionListener{

    private ListView             listView;
    private User                  user;
    /**
     * Only chooses which title the bar shows.
     */
    private boolean               isMyProfile;

    private ArrayList<ListItem> items;

    //--Constructor
    public UserListController(Context context,Intent intent,HashMap<String,Object> paramObjects) {
        super(context, intent);
        user =(User)paramObjects.get("model");
        isMyProfile=intent.getBooleanExtra("is_myprofile",false);
    }

    @Override
    protected void onViewCreated(Context context, View root) {
        super.onViewCreated(context, root);
        listView = (ListView)root.findViewById(ViewIds.user_list_view);
        showLoading();
        loadData();
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.user_list;
    }

    @Override
    protected View createTitleBar(Context context) {
    	TitleBarFactory.LoaderOptions options=new TitleBarFactory.LoaderOptions();
    	options.showBackButton = true;
    	if(isMyProfile){
    		options.title=context.getString(StringIds.my_user_list_title);
    	}else{
	    	options.title=context.getString(StringIds.user_list_title);
    	}
		return TitleBarFactory.createNavBar(context, this,options);
    }

    @Override
    public void onDestroy(Context context) {
        user = null;
        // Sets ProfileController's static flag on every destroy of this page.
        ProfileController.needsRefresh = true;
        items = null;
        super.onDestroy(context);
    }

    @Override
    protected void loadData() {
        fetchPage();
    }

    private void fetchPage() {
        // Read when the request starts, so the reply is applied to the page that was asked for
        // even if the current page changes before it arrives.
        final int curPage = getCurrentPage();
        int tag = SocialApi.loadUserList(user.userId,new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request,boolean success, Object rs, Object error) {
                // user is cleared in onDestroy, so a reply that arrives after the page is gone is
                // dropped before it touches any views.
                if (user == null) {
                    return;
                }
                hideLoading();
                getPullRefreshView().finishRefresh();
                Paginator pagination = null;
                if (success) {
                    pagination = (Paginator) rs;
                    ArrayList<JSONModel> models = pagination.getItems();
                    showItems(toItems(models), curPage);
                    if (isFirstPage(curPage)) {
                        // The empty view is updated only for first-page replies: shown when the
                        // total is zero or less, hidden otherwise.
                        if (pagination.getTotal() <= 0) {
                            getView().findViewById(ViewIds.empty_view).setVisibility(View.VISIBLE);
                        } else {
                            getView().findViewById(ViewIds.empty_view).setVisibility(View.GONE);
                        }
                    }
                } else {
                    PageUtils.showError(error);
                }
            }
        });
        addRequestTag(tag);
    }

    private ArrayList<ListItem> toItems(ArrayList<JSONModel> models) {
    	// A null list gives an empty result; every model is cast to User, so the list must hold
    	// only User models.
    	final int len = models == null ? 0 : models.size();
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (int i = 0; i < len; i++) {
            User model = (User) models.get(i);
            ProfileItem item = new ProfileItem(this, model);
            items.add(item);
        }
        return items;
    }

    private void showItems(ArrayList<ListItem> addItems, int curPage) {
        // The first page builds a new adapter over the new items; later pages append to the
        // existing adapter, which exists only after a first page has been shown. bindAdapter runs
        // in both cases.
        if (isFirstPage(curPage)) {
            items = addItems;
            ItemAdapter adapter = new ItemAdapter(getContext(), listView, items);
            listView.setAdapter(adapter);
        } else {
            ItemAdapter adapter = (ItemAdapter) listView.getAdapter();
            adapter.addAll(addItems);
            adapter.refresh();
        }
        bindAdapter(listView);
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
		// Ends the pull-to-refresh indicator as soon as the base refresh returns.
		getPullRefreshView().finishRefresh();
	}

	public void onClick(View v) {

	}

	/**
	 * Only action 1 is handled, passing data on to open a user profile; any other action is
	 * ignored.
	 */
	public void onAction(ListItem item, int action, Object data) {
         switch (action) {
         case 1:
         	PageUtils.openUserProfile(this, data);
         	break;
         }
	}

	@Override
	public int[] adapterViewIds() {
		// Gives the base page the list view's id.
		return new int[]{ViewIds.user_list_view};
	}
}
