/*
 * Base for paged list screens. bindAdapter wraps an AdapterView in a ListPaginator whose load-more
 * callback runs the onLoadMore hook and then loadData. Results return through onPageLoaded, which
 * re-enables paging, updates the footer and passes the page on to the paginator. The footer view
 * is built lazily and, when clicked, shows its loading state and requests the next page.
 */
package com.elmetia.core.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elmetia.controller.BaseController;
import com.elmetia.forum.Paginator;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.ui.ListPaginator;

import java.util.HashMap;

public abstract class BasePage extends BaseController {

	protected ListPaginator pagination;
	/**
	 * Set and cleared by the onDataLoaded callback in bindAdapter, based on shouldLoadMore and
	 * shouldStopLoadingMore.
	 */
	protected boolean loadingMore;

	public BasePage(Context context, Intent intent) {
		super(context, intent);
	}

	public BasePage(Context context, Intent intent, HashMap<String, Object> padding) {
		super(context, intent, padding);
	}

	protected abstract void loadData();

	protected abstract boolean shouldLoadMore();

	protected abstract boolean shouldStopLoadingMore();

	/**
	 * Any page number of zero or below counts as the first page, so isFirstPage(0) and
	 * isFirstPage(-1) are true and isFirstPage(1) is false.
	 */
	protected boolean isFirstPage(int page) {
		if (page > 0) {
			return false;
		}
		return true;
	}

	/**
	 * Paging works only after this runs: until then pagination is null, the getters return 0 and
	 * changePageInfo and getPageInfo cannot be used.
	 */
	protected void bindAdapter(AdapterView adapter) {
		// 初始化 list 页数管理
		pagination = new ListPaginator(adapter, new ListPaginator.PaginationListener() {
			@Override
			public void onLoadMore() {
				loadMoreData();
			}

			@Override
			public void onDataLoaded(boolean gotData) {
				// loadingMore turns true only when no data came back and shouldLoadMore agrees. It
				// turns false only when data arrives and shouldStopLoadingMore returns true.
				if (!gotData) {
					if (!loadingMore) {
						if (shouldLoadMore()) {
							loadingMore = true;
						}

					}
				} else {
					if (loadingMore) {
						if (shouldStopLoadingMore()) {
							loadingMore = false;
						}
					}
				}
			}
		});
	}

	/**
	 * The page info is reset before loadData runs, so loadData sees the first page instead of
	 * where scrolling left off.
	 */
	protected void reloadFromFirstPage() {
		if (pagination != null) {
			pagination.getPageInfo().reset();
		}

		loadData();
	}

	/**
	 * The paginator calls this when the list wants more; the onLoadMore hook runs first so a
	 * subclass can prepare before loadData.
	 */
	protected void loadMoreData() {
		onLoadMore();
		loadData();
	}

	protected void onLoadMore() {

	}

	protected int getCurrentPage() {
		if (pagination != null) {
			return pagination.getPageInfo().getPage();
		}

		return 0;
	}

	protected long getTotalCount() {
		if (pagination != null) {
			return pagination.getPageInfo().getLastTime();

		}

		return 0;
	}

	protected void resetPaging() {
		if (pagination != null) {
			pagination.getPageInfo().reset();
		}
	}

	/**
	 * Re-enables paging that onRefresh turned off, before the footer and paginator are updated.
	 */
	protected void onPageLoaded(Paginator paginator, boolean isFailed, int pageSize) {
		if (pagination != null) {
			pagination.setEnabled(true);
		}

		// A failed load shows the end footer; a successful first-page load puts the footer back
		// into its loading state.
		if (isFailed) {
			showEndFooter();
		} else {
			if (isFirstPage(getCurrentPage())) {
				showLoadingFooter();
			}

			if (pagination != null) {
				pagination.markLoadResult(!isFailed);
			}
		}

		if (pagination != null) {
			pagination.onDataReceived(paginator, pageSize);
		}
	}

	/**
	 * Dereferences pagination directly, so bindAdapter must have run and onDestroy must not yet
	 * have cleared it.
	 */
	public void changePageInfo(ListPaginator.PageInfo pi) {
		pagination.setPageInfo(pi);
	}

	protected ListPaginator.PageInfo getPageInfo() {
		return pagination.newPageInfo();
	}

	protected ListPaginator getPagination() {
		return pagination;
	}

	private View footerView;

	@Override
	public void onDestroy(Context context) {
		if (pagination != null) {
			pagination.release();
			pagination = null;
		}

		// Dropping the click listener lets go of the closure that refers to this page and its
		// paginator.
		if (footerView != null) {
			footerView.setOnClickListener(null);
			footerView = null;
		}

		super.onDestroy(context);
	}

	protected View getFooterView() {
		if (footerView == null) {
			// footerView is assigned before showLoadingFooter runs, because showLoadingFooter
			// calls getFooterView again and would otherwise re-enter creation without end.
			footerView = createFooterView();
			footerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (pagination != null) {
						showLoadingFooter();
						pagination.loadNextPage();
					}
				}
			});

			showLoadingFooter();
		}
		return footerView;
	}

	/**
	 * 创建list尾部view，在第一次调用{@link #getFooterView}会首先调用此方法，在开发者可以在此重新指定view
	 */
	protected View createFooterView() {
		Activity context = (Activity) getContext();
		return context.getLayoutInflater().inflate(LayoutIds.footerLayout, null);
	}

	protected void showLoadingFooter() {
		Context context = getContext();
		View footerView = getFooterView();
		View progressBar = footerView.findViewById(ViewIds.progressBar);
		// A layout from an overridden createFooterView may lack the progress bar or text view, so
		// each is checked for null.
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}

		TextView footerText = (TextView) footerView.findViewById(ViewIds.footerText);
		String loadingText = context.getString(StringIds.loadingMoreText);
		if (footerText != null) {
			footerText.setText(loadingText);
		}
	}

	protected void showEndFooter() {
		Context context = getContext();
		View footerView = getFooterView();
		View progressBar = footerView.findViewById(ViewIds.progressBar);
		if (progressBar != null) {
			progressBar.setVisibility(View.INVISIBLE);
		}

		TextView footerText = (TextView) footerView.findViewById(ViewIds.footerText);
		String loadEndText = context.getString(StringIds.loadEndText);
		if (footerText != null) {
			footerText.setText(loadEndText);
		}
	}

	@Override
	public void onRefresh() {
		if (pagination != null) {
			pagination.setEnabled(false);
		}
	}
}
