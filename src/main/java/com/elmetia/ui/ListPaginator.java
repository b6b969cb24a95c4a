/*
 * Drives "load more" paging for a ListView, GridView or Gallery. A scroll or selection listener
 * calls loadMoreIfNeeded near the end of the list, and that calls the listener's onLoadMore when
 * canLoadMore allows it. The caller then reports the result through onDataReceived, which moves
 * the current PageInfo to the next page, marks the end when a page comes back short, and clears
 * the loading flag. Callers can swap in their own PageInfo with setPageInfo and return to the
 * default with resetPageInfo. No load starts until markLoadResult(true) has set success on the
 * current PageInfo.
 */
package com.elmetia.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Gallery;

import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.PageUtils;
import com.elmetia.forum.Paginator;

/**
 * 用于控制列表分页加载
 */
public class ListPaginator {
	public interface PaginationListener {
		/**
		 * 当加载更多时回调
		 */
		public void onLoadMore();
		
		/**
		 * 当数据加载完时回调
		 * @param loadMore
		 *            true，数据已全部加载 false，还有更多数据
		 */
		public void onDataLoaded(boolean loadMore);
	}

	/**
	 * PageInfo is an inner non-static class, so new instances come from newPageInfo. success
	 * starts false and only markLoadResult sets it to true. reset() leaves success and
	 * lastRequestTime unchanged.
	 */
	public class PageInfo {
		private int page = 0;
		private long lastTime;
		private boolean ended, requesting, success;
		private long lastRequestTime;

		private void nextPage() {
			page++;
		}

		private void setLastTime(long time) {
			lastTime = time;
		}

		public int getPage() {
			return page;
		}

		public long getLastTime() {
			return lastTime;
		}

		public void reset() {
			page = 0;
			lastTime = 0;
			ended = false;
		}

		private void markEnded() {
			ended = true;
		}

		private void markRequestTime() {
			lastRequestTime = System.currentTimeMillis();
		}

		/**
		 * A request time noted in the last 1000 ms blocks loading. For example, a null result at
		 * t=5000 blocks loads until t=6000.
		 */
		private boolean isRecentRequest() {
			return System.currentTimeMillis() - lastRequestTime < 1000;
		}
	}

	private boolean enabled = true;
	private boolean loading;
	private boolean scrolling;
	private AdapterView adapterView;
	private PaginationListener listener;
	private PageInfo defaultPageInfo;
	private PageInfo pageInfo;

	/**
	 * @param adapterView
	 *            ListView / GridView / Gallery
	 */
	public ListPaginator(AdapterView adapterView, PaginationListener listener) {
		this.adapterView = adapterView;
		this.listener = listener;
		initPageInfo();
	}

	public void release() {
		adapterView = null;
		defaultPageInfo = null;
		listener = null;
		pageInfo = null;
	}

	private void initPageInfo() {
		defaultPageInfo = new PageInfo();
		pageInfo = defaultPageInfo;
		attachScrollListener();
	}

	/**
	 * With no listener, no scroll or selection hooks are installed, so paging never starts on its
	 * own.
	 */
	private void attachScrollListener() {
		if (listener == null) {
			return;
		}

		if (adapterView instanceof Gallery) {
			final Gallery gallery = (Gallery) adapterView;
			// The Gallery's existing selection listener is kept and called first, so it still gets
			// every event.
			final OnItemSelectedListener oldListener = gallery
					.getOnItemSelectedListener();

			gallery.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					if(oldListener != null) {
						oldListener.onItemSelected(parent, view, position, id);
					}

					// 是否接近最后
					boolean nearEnd = gallery.getCount() - position <= 3;
					if (nearEnd) {
						loadMoreIfNeeded();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					if(oldListener != null) {
						oldListener.onNothingSelected(parent);
					}
				}
			});
		}
		else if (adapterView instanceof AbsListView) {
			final AbsListView absListView = (AbsListView) adapterView;
			// setOnScrollListener replaces any scroll listener already set on the list.
			absListView.setOnScrollListener(new OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,int scrollState) {
					switch (scrollState) {
					// When scrolling stops, the adapter is told so and redraws the visible items.
					case OnScrollListener.SCROLL_STATE_IDLE:
						updateScrolling(view, false);
						ItemAdapter adapter = ItemAdapter
								.fromAdapterView((AdapterView) view);
						if (adapter != null) {
							adapter.refreshVisibleItems();
						}
						
						break;
					case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						updateScrolling(view, true);
						// 清除焦点
						PageUtils.clearChildrenFocus((ViewGroup) view);
						break;
					case OnScrollListener.SCROLL_STATE_FLING:
						updateScrolling(view, true);
						break;
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
					// 不超过2个数据时不加载
					if (totalItemCount > 2
							&& (totalItemCount - (firstVisibleItem + visibleItemCount)) < 2) {
						loadMoreIfNeeded();
					}
				}
			});
		}
	}

	/**
	 * Only changes are passed on, so the adapter is not told the same state again and again during
	 * one gesture.
	 */
	private void updateScrolling(AbsListView view, boolean scrolling) {
		if (this.scrolling != scrolling) {
			this.scrolling = scrolling;
			ItemAdapter adapter = ItemAdapter
					.fromAdapterView((AdapterView) view);
			if (adapter != null) {
				adapter.setScrolling(this.scrolling);
			}
		}
	}

	/**
	 * 启用/禁用加载更多功能。
	 * 
	 * @param enabled
	 *            true 加载更多功能，false 不加载更多。
	 */
	public synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Loading is blocked while paging is disabled, while a load is running, after the end is
	 * reached, within 1 s of an empty response, and before a successful load has been marked.
	 */
	public boolean canLoadMore() {
		if (!enabled || loading || pageInfo.ended
				|| pageInfo.isRecentRequest() || !pageInfo.success) {
			return false;
		}
		
		return true;
	}

	private void loadMoreIfNeeded() {
		if (canLoadMore()) {
			// loading is set before onLoadMore is called, so a scroll event that arrives during
			// the callback does not start a second request.
			setLoading(true);
			if (listener != null) {
				listener.onLoadMore();
			}
		}
	}

	/**
	 * 
	 * @param paginationBase
	 *            返回的数据，用于分页。 null，当前没有数据，或者加载分页下一页数据时没有数据了。
	 * @param pageSize
	 *            每页数据。
	 */
	public void onDataReceived(Paginator paginationBase, int pageSize) {
		// A null result keeps the page number and only records the request time, which holds off
		// the next load for one second.
		if (paginationBase != null) {
			pageInfo.nextPage();
			pageInfo.setLastTime(paginationBase.getTime());
			pageInfo.requesting = false;

			int listSize = paginationBase.size();
			int listCount = paginationBase.getTotal();

			// The end is reached when the page is empty or shorter than pageSize, or when the
			// total is 0 or at most pageSize. With pageSize 20, a page of 20 items with total 50
			// continues; a page of 12 items, or a total of 20, ends paging. onDataLoaded receives
			// the same result.
			if (listSize == 0 || listSize < pageSize || listCount == 0 || listCount <= pageSize) {
				pageInfo.markEnded();
			}

			if (listener != null) {
				listener.onDataLoaded(listSize == 0 || listSize < pageSize || listCount == 0 || listCount <= pageSize);
			}
		} else {
			//没有数据的情况
			pageInfo.markRequestTime();
		}

		// loading is cleared in both branches, so a later scroll can request again.
		setLoading(false);
	}

	/**
	 * false changes nothing. Once success is true, it stays true for that PageInfo.
	 */
	public void markLoadResult(boolean issuccess) {
		if (issuccess) {
			pageInfo.success = true;
			pageInfo.requesting = false;
		}
	}
	
	/**
	 * Asks for a load outside of scrolling; canLoadMore still decides whether it happens.
	 */
	public void loadNextPage(){
		pageInfo.requesting = false;
		loadMoreIfNeeded();
	}

	/**
	 * Swapping PageInfo lets one paginator track several data sets. The default PageInfo is kept
	 * so resetPageInfo can restore it.
	 */
	public void setPageInfo(PageInfo pageinfo) {
		this.pageInfo = pageinfo;
	}

	public void resetPageInfo() {
		pageInfo = defaultPageInfo;
	}

	public PageInfo getPageInfo() {
		return pageInfo;
	}

	private synchronized void setLoading(boolean loading) {
		this.loading = loading;
	}

	public PageInfo newPageInfo() {
		return new PageInfo();
	}
}
