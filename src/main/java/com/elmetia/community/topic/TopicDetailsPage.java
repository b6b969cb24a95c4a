/*
 * Shows one discussion topic as a list header with its paged replies below, and handles every
 * action on the topic or a reply. Creating the view builds the list with header and footer, binds
 * it, then starts loadData; each loaded page either replaces the adapter (first page) or is
 * appended to it. The header and the reply cells report user actions through onAction, which sends
 * them to the like, report, delete and profile handlers. Delete and like results update the shared
 * Topic/Reply models in place, post community notifications, and may tell the ProfileCallback that
 * replies changed.
 */
package com.elmetia.community.topic;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.util.KTLog;
import com.elmetia.callback.ProfileCallback;
import com.elmetia.cell.FeedItemCell;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.RegionHelper;
import com.elmetia.core.page.BasePage;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.paging.TopicReplyPagination;
import com.elmetia.forum.JSONModel;
import com.elmetia.forum.Reply;
import com.elmetia.forum.Topic;
import com.elmetia.login.KTLoginManager;
import com.elmetia.open.KTError;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.share.ShareOptions;
import com.elmetia.tools.ToolUtils;
import com.elmetia.tools.Tools;
import com.elmetia.ui.DialogHelper;
import com.elmetia.ui.TopicHeaderView;
import com.elmetia.widget.PullRefreshView;
import com.elmetia.widget.SharePopupWindow;

import java.util.ArrayList;
import java.util.HashMap;

/*
* 讨论详情页面controller，包括讨论的内容（带配图）和所有的回复数据
*/
public class TopicDetailsPage extends BasePage implements ViewActionListener{
	private Topic model;
	private TopicHeaderView header;
	private ProfileCallback callback;
	public TopicDetailsPage(Context context, Intent intent, HashMap<String, Object> paramObjects) {
		super(context, intent, paramObjects);
		this.model = (Topic) paramObjects.get("model");
		// The field initializer for fromTopicList runs before this constructor body, so this
		// assignment is the value that sticks; a null intent or a missing extra gives false.
		fromTopicList = intent != null && intent.getBooleanExtra("from_topic_list", false);
		callback = (ProfileCallback) paramObjects.get("callback");
	}

	/**
	 * 是否从讨论列表进入
	 */
	private boolean fromTopicList = false;

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		ListView lv = (ListView) view.findViewById(ViewIds.reply_list);
		
		View lockFlag = view.findViewById(ViewIds.lock_flag);
        View btnAdd = view.findViewById(ViewIds.add_reply_button);
        // A locked topic gets no add-reply button and shows the lock flag instead; an open topic
        // shows the reverse.
        if (!model.locked) {
            btnAdd.setVisibility(View.VISIBLE);
            lockFlag.setVisibility(View.GONE);
        } else {
            btnAdd.setOnClickListener(null);
            btnAdd.setVisibility(View.GONE);
            lockFlag.setVisibility(View.VISIBLE);
        }

		// setupList must run before bindAdapter and loadData, because the load callback looks up
		// this list and expects it to already carry the header and an ItemAdapter.
		setupList(view);
		bindAdapter((AdapterView)lv);
		loadData();
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.topic_details_page;
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
		// header is created only in setupList, so a resume before the view exists skips the image
		// reload.
		if(header != null)
			header.reloadImages();
	}
	
	@Override
	public void onDestroy(Context context) {
		// The topic, header and callback references are dropped before the base page tears down.
		model = null;
		header = null;
		callback = null;
		super.onDestroy(context);
	}

	private void setupList(View parentView) {
		Activity activity = (Activity) getContext();
		header = new TopicHeaderView(model, this);
		ListView lv = (ListView) parentView.findViewById(ViewIds.reply_list);
		// The header is added as not selectable, so taps on it are not list item clicks. Header
		// and footer are added before setAdapter, which older Android versions require.
		lv.addHeaderView(header.getView(), null, false);
		
		//添加footerview
		View v = activity.getLayoutInflater().inflate(LayoutIds.list_footer,  null);
		lv.addFooterView(v);

		// Starts with an adapter holding no items; the first loaded page replaces it in
		// showReplies.
		ItemAdapter mAdapter = new ItemAdapter(activity, (AdapterView) lv, null);
		lv.setAdapter(mAdapter);
	}

	@Override
	protected void loadData() {
		showLoading();
		// curPage is captured as a final local so the callback passes the page that was requested,
		// not whatever the page counter holds when the response arrives.
		final int curPage = getCurrentPage();
		int itemsPerPage = 10;
		int type = 0;
		int tag = TopicApi.getReplyList(model.topicId, curPage, itemsPerPage, 0, type, getTotalCount(),
				new KTNetRequestListener() {
					@Override
					public void onNetRequestComplete(KTNetRequest kyuubiRequest, boolean success, Object data, Object failData) {
						hideLoading();
						final PullRefreshView refreshView = (PullRefreshView) getView().findViewById(ViewIds.pull_refresh_view);
						// Finishes any pull-to-refresh animation on every response, success or
						// failure, so onRefresh never leaves the spinner running.
						refreshView.finishRefresh();
						 TopicReplyPagination pagination = null;

						if (success) {
							pagination = (TopicReplyPagination) data;
							ArrayList<JSONModel> models = pagination.getItems();
							showReplies(models, curPage);
						} else {
							KTError error = (KTError) failData;
							ToolUtils.showToast(error.description);
						}
						// On failure pagination is still null and the error flag is true; the 10
						// matches the itemsPerPage sent in the request.
						onPageLoaded(pagination, !success, 10);
					}
				});
		addRequestTag(tag);
	}

	/**
	 * 显示更多讨论数据，用于处理分页
	 */
	private void showReplies(ArrayList<JSONModel> models, int page) {
		Activity mActivity = (Activity) getContext();
		// A null page is handled as an empty page. On the first page this yields an empty adapter,
		// clearing any earlier replies.
		int len = models == null ? 0 : models.size();
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		for (int i = 0; i < len; i++) {
			FeedItemCell item = new FeedItemCell(this,(Reply) models.get(i));
			items.add(item);
		}
		ListView lv = (ListView) getView().findViewById(ViewIds.reply_list);
		// Later pages are appended. Because the list has header and footer views, getAdapter
		// returns a HeaderViewListAdapter, so the ItemAdapter is unwrapped first. With 10 replies
		// per page, page 2 brings the list from 10 to 20 items.
		if (!isFirstPage(page)) {
			ItemAdapter adapter = (ItemAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
			adapter.addAll(items);
			adapter.refresh();
		} else {
			ItemAdapter adapter = new ItemAdapter(mActivity, (AdapterView) lv, items);
			lv.setAdapter(adapter);
		}
	}

	public void removeReply(ListItem item) {
		// The count on the shared Topic model is lowered locally, without reloading from the
		// server.
		model.replyCount--;

		ListView lv = (ListView) getView().findViewById(ViewIds.reply_list);
		ItemAdapter adpter = ItemAdapter.fromAdapterView((AdapterView) lv);
		adpter.remove(item);
		adpter.refresh();

		// From the topic list, every removal notifies the callback. Otherwise it is called only
		// when the count drops to 0 while a user is logged in who is not the topic's creator; for
		// example a count of 1 dropping to 0 for another user's topic.
		if(fromTopicList){
			if(callback != null){
				callback.onRepliesChanged();
			}
		} else {
			if(model.replyCount == 0
					&& KTLoginManager.getLoginUser() != null
					&& !model.creator.userId.equals(KTLoginManager.getLoginUser().userId)){
				if(callback != null){
					callback.onRepliesChanged();
				}
			}
		}
	}
	
	@Override
	protected View createTitleBar(Context context) {
		final Activity activity = (Activity) context;
		TitleBarFactory.LoaderOptions opt = new TitleBarFactory.LoaderOptions();
		opt.title = context.getString(StringIds.topic_details_title);
		opt.showBackButton = true;

		//分享按钮初始化和绑定
		boolean hasShareBtn = false;
		// Region type 0 selects the China set of SNS plugins; any other value selects
		// International.
		boolean useChinaSNS = RegionHelper.getRegionType() == 0;
		ArrayList<KTPlugin> plugins = KTSNS.pluginsWithActionSupported(context,"postStatus", useChinaSNS ? "China" : "International");
        if (plugins != null && !plugins.isEmpty()) {	
            hasShareBtn = true;
        }
		// The share button is only added when at least one plugin supports the postStatus action.
		if(hasShareBtn){
			opt.rightButtonIcon = DrawableIds.share_button_icon;
			opt.rightButtonListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Returns early when Tools.isRapidRepeat() reports a repeated tap.
					if(Tools.isRapidRepeat()){
						return;
					}
					
					int height = activity.getResources().getDimensionPixelSize(DimenIds.share_popup_height);
					int width = activity.getResources().getDimensionPixelSize(DimenIds.share_popup_offset);
					if (((Activity) ElmeTiaCore.getContext()).getResources()
                            .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    	width *= 2;
                    }
					View view = getView();
					ShareOptions option = new ShareOptions();
					option.statusText = model.content;
					option.startEventId = "elmetia_sns_share_click";
					option.successEventId = "elmetia_sns_share_success";
					option.rewardOnSuccess = true;
					option.showProgress = false;
					// The shared text is the topic content; when the topic has images, the first
					// image is passed as actionName.
					ArrayList<String> images = model.images;
					if(images != null && !images.isEmpty()){
						option.actionName = images.get(0);
					}
					

					SharePopupWindow d = SharePopupWindow.create(activity, view.getWidth(), height, option);

					View anchorView = (view == null) ? activity.getWindow().getDecorView() : view;
					if (((Activity) ElmeTiaCore.getContext()).getResources()
                            .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						// A drop-down y offset of minus the popup height puts the popup's bottom
						// edge at the anchor's bottom edge.
						d.showAsDropDown(anchorView,0, -d.getHeight());
					}else{
						d.showAsDropDown(anchorView,0, -d.getHeight());
					}
				}
			};
		}
		return TitleBarFactory.createNavBar(context,this,opt);
	}

	@Override
	protected boolean shouldLoadMore() {
		ListView lv = (ListView)getView().findViewById(ViewIds.reply_list);
		// The loading footer is added while more pages load and removed again in shouldStopLoadingMore.
		lv.addFooterView(getFooterView());
		return true;
	}
	
	@Override
	protected boolean shouldStopLoadingMore() {
		ListView lv = (ListView)getView().findViewById(ViewIds.reply_list);
		lv.removeFooterView(getFooterView());
		return true;
	}
	
	@Override
	public int[] viewsHasClickEvent() {
		// add_reply_button is the only view whose clicks go to onClick.
		return new int[] { ViewIds.add_reply_button };
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// requireLogin is checked first, so the observer is registered only for a logged-in user.
		// It is registered before the reply page is pushed, so the reply-created notification
		// triggers reloadFromFirstPage() here.
		if (id == ViewIds.add_reply_button && PageUtils.requireLogin(this)) {
			//订阅话题回复
            NotificationCenter.addObserver(this, "elmetia.notification.community.createdreply");
            Context context = getContext();
            HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("model", model);
            PublishReplyPage controller = new PublishReplyPage(context, null, params);
            pushControllerInHorizontal(context, controller);
		}
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		// A pull-to-refresh restarts paging from the first page, which replaces the adapter.
		reloadFromFirstPage();
	}

	private void reportReply(Reply model) {
		Context context = getContext();
		// The own-content check runs only when someone is logged in. It compares creator and user
		// ids as strings, so reporting one's own reply is refused before the login prompt.
		if(KTLoginManager.getLoginUser() != null){
			String tUserIdString = model.creator.getId();
			String userIdString = KTLoginManager.getLoginUser().getId();
			if(tUserIdString.equals(userIdString)){
				ToolUtils.showToast(ElmeTiaCore.getContext().getResources().getString(StringIds.toast_report_own_content));
				return;
			}
		}
		// The report page gets the reply id and the type reportTopicReply; reportTopic uses the
		// same page with reportTopic.
		if (PageUtils.requireLogin(this)) {
			HashMap<String,Object> params = new HashMap<String, Object>();
			params.put("reportId", model.replyId);
			params.put("type", "reportTopicReply");
            ReportReasonController rrc = new ReportReasonController(getContext(), null, params);
            pushControllerInHorizontal(getContext(), rrc);
		}
	}

	private void likeReply(final ListItem item, final Reply model) {
		// Liking one's own reply is refused before any login prompt or request.
		if(model.creator.isCurrentUser()){
			ToolUtils.showToast(ElmeTiaCore.getContext().getResources().getString(StringIds.toast_like_own_reply));
			return;
		}
		if (PageUtils.requireLogin(this)) {
			showLoading();
			int tag =  TopicApi.likeReply(model.replyId, model.topicId,
						new KTNetRequestListener() {
							@Override
							public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object failData) {
								hideLoading();
								if (success) {
									// likeCount changes only after the server confirms. Event 1 is
									// then passed to the item so it can show the updated model.
									model.likeCount++;
									NotificationCenter.postNotification(new NotificationData("elmetia.notification.community.likedreply"));
									ToolUtils.showToast(StringIds.toast_like_success);
									item.onEvent(1, 0, null);
								} else {
									KTError error = (KTError) failData;
									ToolUtils.showToast(error.description);
								}
							}
						});
			addRequestTag(tag);
		}
	}
	
	/**
	 * 删除某一条回复
	 */
	private void deleteReply(final ListItem item, final Reply model) {
		// Login is checked before the confirmation dialog, so a logged-out user never sees it.
		if(!PageUtils.requireLogin(this)){
			return;
		}
		Context context = getContext();
		String message = context.getString(StringIds.confirm_delete);
		DialogHelper.showMessageDialog(context, null, message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,	int which) {
				TopicDetailsPage.this.showLoading();
				int tag = TopicApi.deleteReply(model.topicId,
						model.replyId, new KTNetRequestListener() {
							@Override
							public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object failData) {
								TopicDetailsPage.this.hideLoading();
								if (success) {
									// The reply leaves the list only after the server confirms the
									// delete, and removeReply also adjusts replyCount and the
									// callback.
									removeReply(item);
									NotificationCenter.postNotification(new NotificationData("elmetia.notification.community.deletedreply"));
									ToolUtils.showToast(StringIds.toast_delete_success);
								} else {
									KTError error = (KTError) failData;
									ToolUtils.showToast(error.description);
								}
							}
						});
				addRequestTag(tag);
			}
		}, true);
		
	}

	private void reportTopic(Topic model){
		// Like reportReply, one's own topic cannot be reported; here the check uses isCurrentUser
		// instead of comparing ids.
		if(model.creator.isCurrentUser()){
			ToolUtils.showToast(ElmeTiaCore.getContext().getResources().getString(StringIds.toast_report_own_content));
			return;
		}
		if (PageUtils.requireLogin(this)) {
			HashMap<String,Object> params = new HashMap<String, Object>();
			params.put("reportId", model.topicId);
			params.put("type", "reportTopic");
		    ReportReasonController rrc = new ReportReasonController(getContext(), null, params);
		    pushControllerInHorizontal(getContext(), rrc);
		}
	}

	private void deleteTopic(final Topic model) {
		if (PageUtils.requireLogin(this)) {
			String message = getContext().getString(StringIds.confirm_delete);
			DialogHelper.showMessageDialog(getContext(), null, message, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,	int which) {
					TopicDetailsPage.this.showLoading();
					int tag = TopicApi.deleteTopic(model.topicId,
							new KTNetRequestListener() {
								@Override
								public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object failData) {
									TopicDetailsPage.this.hideLoading();
									if (success) {
										NotificationCenter.postNotification(new NotificationData("elmetia.notification.community.deletedtopic"));
										ToolUtils.showToast(StringIds.toast_delete_success);
										// After a successful delete the page leaves itself, since
										// the topic it shows no longer exists; other pages learn
										// of it through the deletedtopic notification.
										TopicDetailsPage.this.backInHorizontal(getContext());
									} else {
										PageUtils.showError(failData);
									}
								}
							});
					addRequestTag(tag);
				}
			}, true);
		}
	}

	private void likeTopic(final ListItem item, final Topic model) {
		if (PageUtils.requireLogin(this)) {
			showLoading();
			// The topic id is sent as a string here, unlike the reply calls.
			int tag = TopicApi.likeTopic(String.valueOf(model.topicId),
					new KTNetRequestListener() {
						@Override
						public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object failData) {
							hideLoading();
							if (success) {
								model.likeCount++;
								NotificationCenter.postNotification(new NotificationData("elmetia.notification.community.likedtopic"));
								// As with replies, the local likeCount and the item event change
								// only on success.
								item.onEvent(1, 0, null);
								ToolUtils.showToast(StringIds.toast_like_success);
							} else {
								KTError error = (KTError) failData;
								KTLog.d("YpTopicDetailsPage", "postIsLikeTopic failed, errorCode = " + error.code);
								ToolUtils.showToast(error.description);
							}
						}
					});
			addRequestTag(tag);
		}
	}

	@Override
	public void onAction(ListItem item, int action, Object object) {
		// Codes 0 to 4 come with a Reply or, for 3 and 4, a profile object or an image string.
		// Codes 1001 to 1003 come with the Topic itself. Codes 3 and 1004 both open a user
		// profile. Unknown codes are ignored.
		switch (action) {
		case 0:// 举报回复
			reportReply((Reply) object);
			break;
		case 1:// 删除回复
			deleteReply(item, (Reply) object);
			break;
		case 2:// like回复
			likeReply(item, (Reply) object);
			break;
		case 3:
		case 1004:
			PageUtils.openUserProfile(this, object);
			break;
		case 4:
			PageUtils.showImageData(null, null, (String) object);
			break;
		case 1001:
			deleteTopic((Topic) object);
			break;
		case 1002:
			reportTopic((Topic) object);
			break;
		case 1003:
			likeTopic(item, (Topic) object);
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void handleNotification(NotificationData notification) {
		super.handleNotification(notification);
		
        // This notification is observed only after the add-reply button has been used; when it
        // arrives, the list reloads from page 1 so the new reply appears.
        if ("elmetia.notification.community.createdreply".equals(notification.name)) {
        	reloadFromFirstPage();
        }
    }

	@Override
	public int[] adapterViewIds() {
		// reply_list is the only adapter view this page binds.
		return new int[] { ViewIds.reply_list };
	}

}
