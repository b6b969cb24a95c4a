/*
 * Shows a paged list of store entries from ApiClient.getStoreContent, each as a PromotionCell.
 * onViewCreated binds the list, shows loading and calls loadData. The callback converts the page
 * and either replaces the list (first page) or appends to it. Pull to refresh reloads from the
 * first page, and back leaves through backInVertical.
 */
package com.elmetia.topiclist;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.cell.AvatarCell;
import com.elmetia.cell.PromotionCell;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.api.ApiClient;
import com.elmetia.core.page.BasePage;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.forum.GameInfo;
import com.elmetia.forum.JSONModel;
import com.elmetia.forum.Paginator;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;

import java.util.ArrayList;

public class TopicListController extends BasePage {
	/**
	 * The list handed to the adapter on the first page; later pages are appended to it. Nulled in
	 * onDestroy.
	 */
	private ArrayList<ListItem> items;

	public TopicListController(Context context, Intent intent) {
		super(context, intent);
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.aC;
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarFactory.LoaderOptions options = new TitleBarFactory.LoaderOptions();
		options.showRightButton = true;
		options.title = context.getString(StringIds.cU);
		return TitleBarFactory.createNavBar(context, this, options);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		ListView ls = (ListView)view.findViewById(ViewIds.jd);
		bindAdapter(ls);
		showLoading();
		loadData();
	}

	@Override
	public void onDestroy(Context context) {
		items = null;
		super.onDestroy(context);
	}

	@Override
	protected void loadData() {
		// No page is sent with the request; the current page is read when the response arrives and
		// decides whether to replace or append.
		int tag = ApiClient.getStoreContent(new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(final KTNetRequest request, final boolean OK, final Object result, final Object error) {
				// Skips a response that arrives after the page is destroyed.
				if(isDestroyed()){
					return;
				}
				final int curPage = getCurrentPage();
				final int pageSize = 15;
				hideLoading();
				getPullRefreshView().finishRefresh();
				Paginator pagination = null;
				if(OK){
					pagination = (Paginator)result;
					// A successful but null result shows nothing but still reaches onPageLoaded.
					if(pagination != null){
						ArrayList<JSONModel> models = pagination.getItems();
						showItems(toItems(models),curPage);
					}
				}else{
					PageUtils.showError(error);
				}
				// Also runs on failure, with null pagination, using page size 15.
				onPageLoaded(pagination ,!OK , pageSize);
			}
		});
		addRequestTag(tag);
	}
	
	private ArrayList<ListItem> toItems(ArrayList<JSONModel> models){
		int len = models == null ? 0 : models.size();
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		for(int i = 0; i < len; i++){
			// Each cell gets its index within this page, so the index restarts at 0 for every
			// page.
			AvatarCell item = new PromotionCell((GameInfo)models.get(i),i);
			items.add(item);
		}
		return items;
	}
	
	private void showItems(final ArrayList<ListItem> addItems,int page){
		
		ListView ls = (ListView)this.getView().findViewById(ViewIds.jd);
		// First page: the new list becomes items and gets a new adapter.
		if(this.isFirstPage(page)){
			items = addItems;
			ItemAdapter adapter = new ItemAdapter(getContext(), ls, items);
			ls.setAdapter(adapter);
		}else{
			ItemAdapter adapter = ItemAdapter.fromAdapterView(ls);
			int len = addItems == null ? 0 : addItems.size();
			for(int i = 0; i < len; i++){
				// Each appended item is linked to the existing adapter and added to items; one
				// refresh then redraws them all.
				ListItem item = addItems.get(i);
				item.setListAdapter(adapter);
				items.add(item);
			}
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
	public void onBackPressed(Context context) {
		this.backInVertical(context);
	}

	@Override
	public int[] viewsHasClickEvent() {
		return null;
	}

	@Override
	public void onClick(View v) {
		
	}
	
	@Override
	public void onRefresh() {
		super.onRefresh();
		// Runs after the base refresh so loading starts over at the first page.
		this.reloadFromFirstPage();
	}
	
	@Override
	public int[] adapterViewIds() {
		return new int[]{ ViewIds.jd };
	}
}
