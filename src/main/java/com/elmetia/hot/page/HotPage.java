/*
 * Builds the main hot screen: a swipeable topic gallery with a page indicator, an image strip, and
 * one shared bottom strip that shows either promoted games or nearby users. When the view is
 * created, the galleries are wired and a single main-page content request goes out. Its response
 * fills the model lists, then either posts a handler message at once (games present) or first
 * fetches nearby users. handleMessage then redraws every gallery from those lists through
 * populateAll. Topic and reply notifications rerun the request, and message-status notifications
 * toggle the unread dot on the message box button.
 */
package com.elmetia.hot.page;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.util.KTLog;
import com.elmetia.addfriends.api.NearbyApi;
import com.elmetia.analytics.Analytics;
import com.elmetia.cell.AvatarCell2;
import com.elmetia.cell.AvatarItem;
import com.elmetia.cell.HorizontalItem;
import com.elmetia.cell.SummaryItem;
import com.elmetia.community.topic.TopicDetailsPage;
import com.elmetia.controller.BaseController;
import com.elmetia.core.DefaultFeatureFlags;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.MessageStatusManager;
import com.elmetia.core.api.ApiClient;
import com.elmetia.core.page.EventTracker;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.forum.BaseInfo;
import com.elmetia.forum.GameInfo;
import com.elmetia.forum.JSONModel;
import com.elmetia.forum.Paginator;
import com.elmetia.forum.Topic;
import com.elmetia.forum.User;
import com.elmetia.msgbox.MessageBoxListPage;
import com.elmetia.open.KTError;
import com.elmetia.open.LanvotecFeatureManager;
import com.elmetia.paging.TopicDetail;
import com.elmetia.profile.ProfileController;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.ToolUtils;
import com.elmetia.widget.HorizontalListView;
import com.elmetia.widget.PageIndicator;
import com.elmetia.widget.YoGallery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class HotPage extends BaseController implements ViewActionListener {

	private String ownerId = "0";
	// topic
	private ArrayList<Topic> topicModels = new ArrayList<Topic>();
	// image
	private ArrayList<Topic> imageModels = new ArrayList<Topic>();
	// game
	private ArrayList<GameInfo> gameModels = new ArrayList<GameInfo>();
	// User
	private ArrayList<JSONModel> userModels = new ArrayList<JSONModel>();
	/**
	 * Each click listener is created once and reused; at click time it reads the tapped position
	 * from its matching adapter field.
	 */
	private AdapterView.OnItemClickListener topicItemClickListener;
	private AdapterView.OnItemClickListener imageItemClickListener;
	private AdapterView.OnItemClickListener gameItemClickListener;
	private AdapterView.OnItemClickListener userItemClickListener;

	/**
	 * topicAdapter and imageAdapter are created once and later refilled, while gameAdapter and
	 * userAdapter are replaced on every populate call and both sit on the same player_gallery.
	 */
	private ItemAdapter topicAdapter;
	private ItemAdapter imageAdapter;
	private ItemAdapter gameAdapter;
	private ItemAdapter userAdapter;

	/**
	 * Title above the shared player gallery; whichever of populateGames or populateUsers runs last
	 * sets it to the cross-promotion or active-users string.
	 */
	private TextView titleView;

	private boolean imageLoaded;
	private boolean gameLoaded;
	private boolean userLoaded;
	private int pendingRequestId;

	/**
	 * Number of topic-gallery positions that move the page indicator; it matches the five topics
	 * kept from each response.
	 */
	private final int visibleTopicCount = 5;

	protected boolean pendingRefresh;

	/**
	 * Holds the listener of the latest content request; each inflateContentView call replaces it.
	 */
	private KTNetRequestListener paginationListener;

	/**
	 * Topic and reply create/delete events trigger a full reload, and the message-status event
	 * updates the unread dot; both are handled in handleNotification.
	 */
	public HotPage(Context context) {
		super(context);
		NotificationCenter.addObserver(this, "elmetia.notification.community.createdreply");
		NotificationCenter.addObserver(this, "elmetia.notification.community.deletedreply");
		NotificationCenter.addObserver(this, "elmetia.notification.community.createdtopic");
		NotificationCenter.addObserver(this, "elmetia.notification.community.deletedtopic");
		NotificationCenter.addObserver(this, "com.elmetia.newmsgstatus.changed");
	}

	/**
	 * Drops models, adapters and listeners before the base teardown; the network callbacks check
	 * isDestroyed() before touching these lists.
	 */
	@Override
	public void onDestroy(Context context) {
		gameModels = null;
		imageAdapter = null;
		imageItemClickListener = null;
		imageModels = null;
		ownerId = null;
		gameAdapter = null;
		gameItemClickListener = null;
		topicAdapter = null;
		topicItemClickListener = null;
		topicModels = null;
		userAdapter = null;
		userItemClickListener = null;
		userModels = null;

		super.onDestroy(context);
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.hot_page;
	}

	private View parentView;

	@Override
	protected void onViewCreated(Context context, View parentView) {
		super.onViewCreated(context, parentView);
		// Kept so populateGames and populateUsers can attach their click listeners to the player
		// gallery once a response arrives.
		this.parentView = parentView;

		// Order matters: the header and galleries are wired first, and bindClickListeners, called
		// last, shows the loading view and starts the content request.
		this.setupHeader();
		this.setupTopicGallery(parentView);
		this.setupImageGallery();
		this.bindClickListeners(parentView);
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);

		// Opens the message box only when the launch intent carries the "action-open-msgbox"
		// action and EventTracker reports that action as not yet handled.
		Intent intent = EventTracker.getLaunchIntent();
		String action = intent.getStringExtra("action");
		if("action-open-msgbox".equals(action) && false == EventTracker.isActionHandled("action-open-msgbox")) {
			MessageBoxListPage msgboxPage = new MessageBoxListPage(context, null);
			pushController(msgboxPage);
		}
	}

	/**
	 * Sets the indicator drawables, caches titleView, shows the message-box and news buttons, and
	 * sets the unread dot. On small screens it also shrinks the topic pane and the image gallery
	 * to their small dimension resources.
	 */
	private void setupHeader() {
		View parentView = this.getView();
		PageIndicator pageIndicator = (PageIndicator) parentView.findViewById(ViewIds.topic_page_indicator);
		pageIndicator.setNormalDrawableRes(DrawableIds.page_indicator_normal);
		pageIndicator.setSelectedDrawableRes(DrawableIds.page_indicator_selected);

		HorizontalListView playerGallery = (HorizontalListView) parentView.findViewById(ViewIds.player_gallery);

		titleView = (TextView) parentView.findViewById(ViewIds.player_gallery_title);

		View msgBox = this.getView().findViewById(ViewIds.msgbox_button);
		msgBox.setVisibility(View.VISIBLE);

		View news = this.getView().findViewById(ViewIds.news_button);
		news.setVisibility(View.VISIBLE);

		final View newMsgDot = this.getView().findViewById(ViewIds.msgbox_new_dot);
		// Uses the same argument 1 that handleNotification checks in arg1, so the first dot state
		// and later updates track the same status.
		boolean hasNewMsg = MessageStatusManager.hasNewMessage(1);
		newMsgDot.setVisibility(hasNewMsg? View.VISIBLE : View.GONE);

		Context context = ElmeTiaCore.getContext();
		if (ToolUtils.isSmallScreen(context)) {
			Resources res = context.getResources();

			View topicPane = parentView.findViewById(ViewIds.topic_gallery_pane);
			// Only the topic pane lookup is null-checked; the image gallery below is expected to
			// exist in the layout.
			if (topicPane != null) {
				ViewGroup.LayoutParams topicPaneLayout = topicPane.getLayoutParams();
				topicPaneLayout.height = res.getDimensionPixelSize(DimenIds.topic_pane_height_small);
				topicPane.setLayoutParams(topicPaneLayout);
			}

			HorizontalListView imagePane = (HorizontalListView) parentView.findViewById(ViewIds.image_gallery);
			ViewGroup.LayoutParams imagePaneLayout = imagePane.getLayoutParams();
			imagePaneLayout.height = res.getDimensionPixelSize(DimenIds.image_gallery_height_small);
			imagePane.setLayoutParams(imagePaneLayout);
		}
	}

	/**
	 * Sets the topic gallery velocity, then shows the loading indicator and starts the first
	 * content load. The matching hideLoading call happens in the response listener.
	 */
	private void bindClickListeners(View parentView) {
		YoGallery topicGallery = (YoGallery) parentView.findViewById(ViewIds.topic_gallery);
		topicGallery.setVelocity(-1.0F);

		this.showLoading();
		this.inflateContentView(ElmeTiaCore.getContext());
	}

	/**
	 * Starts the main-page content request and tags its id on this controller; notifications reuse
	 * this path to reload everything.
	 */
	private void inflateContentView(Context context) {
		this.pendingRequestId = -1;
		KTNetRequestListener listener = this.createPaginationListener();
		int reqId = ApiClient.getMainPageContent(listener);
		this.addRequestTag(reqId);
	}

	/**
	 * Games are populated before users and both target player_gallery, so when userModels is
	 * non-empty, the users replace the game strip's adapter, title and click listener. Example: a
	 * response with no games leaves gameModels empty, so populateGames installs an empty strip
	 * titled for cross promotion; then three nearby users make populateUsers overwrite it. If
	 * users are empty too, the empty game strip stays.
	 */
	private void populateAll() {
		if (this.topicModels != null)
			this.populateTopics(this.topicModels);

		if (this.imageModels != null)
			this.populateImages(this.imageModels);

		if (this.gameModels != null)
			this.populateGames(this.gameModels);
		if (this.userModels != null && this.userModels.size() > 0) {
			this.populateUsers(this.userModels);
		}
	}

	/**
	 * A tap on an image opens TopicDetailsPage pushed horizontally, with the tapped item's model
	 * passed under "model".
	 */
	private void setupImageGallery() {
		if (this.imageItemClickListener == null) {
			this.imageItemClickListener = new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					HashMap<String, Object> configs = new HashMap<String, Object>();
					Object model = ((ListItem) imageAdapter.getItem(position)).getModel();
					configs.put("model", model);

					TopicDetailsPage detail = new TopicDetailsPage(getContext(), null, configs);
					pushControllerInHorizontal(getContext(), detail);
				}
			};
		}

		HorizontalListView imageGallery = (HorizontalListView) this.getView().findViewById(ViewIds.image_gallery);
		imageGallery.setOnItemClickListener(this.imageItemClickListener);
	}

	/**
	 * Binds the game tap listener to player_gallery; populateGames calls it, so it replaces any
	 * user listener bound there earlier.
	 */
	private void setupGameGallery(View view) {
		if (this.gameItemClickListener == null) {
			this.gameItemClickListener = new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> adapterView, View view, int position,
						long id) {
					// A tap does nothing unless the item, its GameInfo and the download URL are
					// all non-null; otherwise it logs the cross-promotion event and opens the URL.
					AvatarItem items = (AvatarItem) gameAdapter.getItem(position);
					if (items != null) {
						GameInfo info = (GameInfo) items.getModel();
						if (info != null) {
							String downloadUrl = info.getDownloadUrl();
							if (downloadUrl != null) {
								Analytics.logEvent(getContext(), "elmetia_cross_promotion_main", null);
								ToolUtils.openUrl(downloadUrl);
							}
						}
					}
				}
			};
		}

		HorizontalListView playerGallery = (HorizontalListView) view.findViewById(ViewIds.player_gallery);
		playerGallery.setOnItemClickListener(this.gameItemClickListener);
	}

	/**
	 * Counterpart of setupGameGallery for users; populateUsers calls it, so it replaces the game
	 * listener on the shared gallery.
	 */
	private void setupUserGallery(View view) {
		if (this.userItemClickListener == null) {
			this.userItemClickListener = new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> adapterView, View view, int position,
						long id) {
					AvatarCell2 items = (AvatarCell2) userAdapter.getItem(position);
					if (items != null) {
						// A non-null user model is passed as "model" to a ProfileController pushed
						// horizontally, after the active-users event is logged.
						User userId = (User) items.getModel();
						if (userId != null) {
							HashMap<String, Object> configs = new HashMap<String, Object>();
							Analytics.logEvent(getContext(), "elmetia_cross_active_users_main", null);
							configs.put("model", userId);
							ProfileController profilePage = new ProfileController(getContext(), null,
									configs);
							pushControllerInHorizontal(getContext(), profilePage);
						}
					}
				}
			};
		}

		HorizontalListView playerGallery = (HorizontalListView) view.findViewById(ViewIds.player_gallery);
		playerGallery.setOnItemClickListener(this.userItemClickListener);
	}

	/**
	 * A tap on a topic opens TopicDetailsPage, the same way an image tap does; a change of
	 * selection moves the page indicator to the selected position.
	 */
	private void setupTopicGallery(View frame) {
		YoGallery topicGallery = (YoGallery) frame.findViewById(ViewIds.topic_gallery);

		if (this.topicItemClickListener == null) {
			this.topicItemClickListener = new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> adapterView, View view, int position,
						long id) {
					HashMap<String, Object> configs = new HashMap<String, Object>();
					Object model = ((ListItem) topicAdapter.getItem(position)).getModel();
					configs.put("model", model);

					TopicDetailsPage detail = new TopicDetailsPage(getContext(), null, configs);
					pushControllerInHorizontal(getContext(), detail);

				}
			};
		}
		topicGallery.setOnItemClickListener(this.topicItemClickListener);

		// A local mutable holder lets the anonymous listener record the latest selected position,
		// since captured locals must be effectively final.
		class PositionHolder {
			public int position = 0;
		}
		final PositionHolder counter = new PositionHolder();

		topicGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

				counter.position = position;
				// Positions outside 0 to visibleTopicCount - 1 leave the indicator unchanged; with
				// the count of 5, position 5 is ignored and position 4 marks the last page.
				if (position < 0 || position >= visibleTopicCount)
					return;

				PageIndicator pageIndicator = (PageIndicator) getView().findViewById(ViewIds.topic_page_indicator);
				pageIndicator.setCurrentPage(position);
			}

			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

	}

	/**
	 * Builds the response listener for the main content request. It does nothing once destroyed,
	 * hides the loading view, and on failure shows the KTError description as a toast.
	 */
	private KTNetRequestListener createPaginationListener() {
		this.paginationListener = new KTNetRequestListener() {

			public void onNetRequestComplete(KTNetRequest request, boolean succ,
					Object successObj, Object failObj) {
				if (isDestroyed())
					return;
				hideLoading();
				if (succ) {
					TopicDetail model = (TopicDetail) successObj;
					if (model != null) {
						if (topicModels != null)
							topicModels.clear();

						// at most five topics are kept for the topic gallery
						int i = 0;
						for (Topic tm : model.getTopics()) {
							topicModels.add(tm);

							// The counter is bumped after each add: after the fifth topic, ++i
							// gives 5 > 4 and the loop stops, while a response with three topics
							// keeps all three.
							if (++i > 4)
								break;
						}

						if (imageModels != null)
							imageModels.clear();

						// The image list is replaced wholesale with the response's topic images,
						// without a cap.
						imageModels.addAll(model.getTopicImages());

						if (gameModels != null)
							gameModels.clear();

						// When games are present, userModels is cleared so populateAll shows
						// games, and the redraw is posted at once. With no games, the redraw waits
						// for loadNearbyUsers to finish.
						if (model.getGames().size() > 0) {
							gameModels.addAll(model.getGames());
							if (userModels != null)
								userModels.clear();

							Handler handler = getHandler();
							// The empty message only wakes handleMessage, which redraws everything
							// via populateAll.
							getHandler().sendMessage(handler.obtainMessage());
						} else {
							loadNearbyUsers();
						}
					}
				} else {
					KTError error = (KTError) failObj;
					ToolUtils.showToast(error.description);
				}
			}
		};
		return this.paginationListener;
	}

	/**
	 * On success, userModels is replaced with the returned page items. The redraw message is
	 * posted whether or not the call succeeds, so topics and images still appear. On failure,
	 * userModels keeps its previous contents.
	 */
	protected void loadNearbyUsers(){
		int reqId = NearbyApi.loadUsers(10, new KTNetRequestListener() {
			public void onNetRequestComplete(KTNetRequest request, boolean succ,
					Object successObj, Object failObj) {
				if (isDestroyed())
					return;
				if (succ) {
					Paginator model = (Paginator) successObj;
					if (model != null) {
						if (userModels != null)
							userModels.clear();

						userModels.addAll(model.getItems());
					}
				}
				Handler handler = getHandler();
				getHandler().sendMessage(handler.obtainMessage());
			}
		});
		this.addRequestTag(reqId);
	}

	/**
	 * The page indicator count equals the number of topics. Each topic becomes a SummaryItem with
	 * this page as its action listener (see onAction). The adapter is created and attached on the
	 * first call, and later calls clear and refill it. The gallery then goes back to position 0.
	 */
	private void populateTopics(ArrayList<Topic> modelList) {
		Context context = this.getContext();
		ArrayList<ListItem> topicItemList = new ArrayList<ListItem>();
		topicItemList.clear();

		int len = modelList == null ? 0 : modelList.size();
		PageIndicator pageIndicator = (PageIndicator) this.getView().findViewById(ViewIds.topic_page_indicator);
		pageIndicator.setPageCount(len);
		pageIndicator.setSpacing(context.getResources().getDimensionPixelSize(DimenIds.page_indicator_spacing));

		for (int i = 0; i < len; i++) {
			Topic model = modelList.get(i);

			SummaryItem tempItem = new SummaryItem(model, this);
			topicItemList.add(tempItem);
		}
		YoGallery topicGallery = (YoGallery) this.getView().findViewById(ViewIds.topic_gallery);
		if (this.topicAdapter == null) {
			this.topicAdapter = new ItemAdapter(context, topicGallery, topicItemList);
			topicGallery.setAdapter(this.topicAdapter);
		} else {
			this.topicAdapter.clear();
			this.topicAdapter.addAll(topicItemList);
		}
		topicGallery.setSelection(0);
		this.topicAdapter.notifyDataSetChanged();
		this.topicAdapter.refresh();

		KTLog.d("YpHotPage", "setTopicGallery size=" + topicItemList.size());
	}

	/**
	 * Follows the same create-once, then clear-and-refill pattern as populateTopics, using
	 * HorizontalItem cells bound to the image gallery; a null or empty list gives an empty strip.
	 */
	private void populateImages(ArrayList<Topic> modelList) {
		HorizontalListView imageGallery = (HorizontalListView) this.getView().findViewById(ViewIds.image_gallery);
		Context context = this.getContext();

		if (!this.imageLoaded) {
			this.imageLoaded = true;
		}

		ArrayList<ListItem> imageItemList = new ArrayList<ListItem>();
		imageItemList.clear();

		int len = modelList == null ? 0 : modelList.size();
		for (int i = 0; i < len; i++) {
			Topic model = modelList.get(i);

			HorizontalItem tempItem = new HorizontalItem(model, this, imageGallery);
			imageItemList.add(tempItem);
		}

		if (this.imageAdapter == null) {
			this.imageAdapter = new ItemAdapter(context, imageGallery, imageItemList);
			imageGallery.setAdapter(this.imageAdapter);
		} else {
			this.imageAdapter.clear();
			this.imageAdapter.addAll(imageItemList);
		}

		imageGallery.setSelection(0);
		this.imageAdapter.notifyDataSetChanged();
		this.imageAdapter.refresh();

		KTLog.d("YpHotPage", "setImageGallery size=" + imageItemList.size());
	}

	/**
	 * Unlike topics and images, this creates a new adapter on every call, replacing whatever is on
	 * player_gallery. It also switches the title and the click listener to the game variant.
	 */
	private void populateGames(ArrayList<GameInfo> gameModelList) {
		Context context = this.getContext();

		if (!this.gameLoaded) {
			this.gameLoaded = true;
		}

		ArrayList<ListItem> playerItemList = new ArrayList<ListItem>();

		int len = gameModelList == null ? 0 : gameModelList.size();
		for (int i = 0; i < len; i++) {
			GameInfo model = gameModelList.get(i);
			AvatarItem tempItem = new AvatarItem(model);
			playerItemList.add(tempItem);
		}

		HorizontalListView playerGallery = (HorizontalListView) this.getView().findViewById(ViewIds.player_gallery);
		this.gameAdapter = new ItemAdapter(context, playerGallery, playerItemList);
		playerGallery.setAdapter(this.gameAdapter);
		playerGallery.setSelection(0);

		this.titleView.setText(StringIds.cross_promotion_title);
		this.setupGameGallery(this.parentView);

		this.gameAdapter.notifyDataSetChanged();
		this.gameAdapter.refresh();

		KTLog.d("YpHotPage", "setGamesGallery size=" + gameModelList.size());
	}

	/**
	 * Each model is cast to User before wrapping it in an AvatarCell2; the adapter, title and
	 * click listener on the shared gallery are then replaced with the user variant.
	 */
	private void populateUsers(ArrayList<JSONModel> userModelList) {
		Context context = this.getContext();

		if (!this.userLoaded) {
			this.userLoaded = true;
		}

		ArrayList<ListItem> userItemList = new ArrayList<ListItem>();

		int len = userModelList == null ? 0 : userModelList.size();
		for (int i = 0; i < len; i++) {
			User model = (User) userModelList.get(i);
			AvatarCell2 tempItem = new AvatarCell2(model);
			userItemList.add(tempItem);
		}

		HorizontalListView playerGallery = (HorizontalListView) this.getView().findViewById(ViewIds.player_gallery);
		this.userAdapter = new ItemAdapter(context, playerGallery, userItemList);
		playerGallery.setAdapter(this.userAdapter);
		playerGallery.setSelection(0);
		this.titleView.setText(StringIds.active_users_title);
		this.setupUserGallery(this.parentView);
		this.userAdapter.notifyDataSetChanged();
		this.userAdapter.refresh();

		KTLog.d("YpHotPage", "setUserGallery size=" + userModelList.size());
	}


	/**
	 * Any topic or reply create/delete event reloads the whole page content. For status changes,
	 * only arg1 == 1 is handled, and the dot is shown when arg2 is positive: arg2 = 3 shows it,
	 * and 0 hides it.
	 */
	@Override
	protected void handleNotification(NotificationData notification) {
		if (notification.matchesName("elmetia.notification.community.deletedtopic")
				|| notification.matchesName("elmetia.notification.community.createdtopic")
				|| notification.matchesName("elmetia.notification.community.deletedreply")
				|| notification.matchesName("elmetia.notification.community.createdreply")) {
			Context context = this.getContext();
			this.inflateContentView(context);
		} else if (notification.matchesName("com.elmetia.newmsgstatus.changed")) {
			if(notification.arg1 == 1) {

				final View newMsgDot = this.getView().findViewById(ViewIds.msgbox_new_dot);
				newMsgDot.setVisibility(notification.arg2 > 0? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * Reports the message-box button as clickable only when feature 8192L is enabled; otherwise it
	 * returns null rather than an empty array.
	 */
	@Override
	public int[] viewsHasClickEvent() {
		//msgbox
		ArrayList<Integer> clickableIds = new ArrayList<Integer>();
		boolean hasFeature = LanvotecFeatureManager.hasFeature(8192L);
		if (hasFeature) {
			clickableIds.add(ViewIds.msgbox_button);
		}
		int[] ids = null;
		int len = clickableIds.size();
		if (!clickableIds.isEmpty()){
			ids = new int[len];
			for (int i = 0; i<len; i++){
				ids[i] = clickableIds.get(i);
			}
		}
		return ids;
	}

	@Override
	protected Hashtable<String, Object> getMoreGameConfig() {
		// The config is returned only when both the cross-promotion default flag and the module 0
		// switch are on; in every other case the result is null.
		if (DefaultFeatureFlags.crossPromotionEnabled) {
			boolean switchOn = BaseInfo.isModuleEnabled(0);
			if (switchOn) {
				Hashtable<String, Object> ret = new Hashtable<String, Object>();
				ret.put("analytics", "mainpage");
				return ret;
			}
		}
		return null;
	}

	/**
	 * A tap on the button pushes the message box vertically, whereas the launch action in onResume
	 * uses pushController.
	 */
	public void onClick(View view) {
		int id = view.getId();
		Context context = this.getContext();

		if (id == ViewIds.msgbox_button) {
			MessageBoxListPage messageBox = new MessageBoxListPage(context, null);
			this.pushControllerInVertical(context, messageBox);
		}
	}

	/**
	 * Runs for every message posted by the content and nearby-user listeners and always reports
	 * the message as handled.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if(this.pendingRefresh) {

		}
		this.populateAll();
		return true;
	}

	/**
	 * Item actions 1001 and 2001 both open the profile carried in data; other action codes are
	 * ignored.
	 */
	public void onAction(ListItem listItem, int action, Object data) {
		switch (action) {
		case 1001:
		case 2001:
			PageUtils.openUserProfile(this, data);
			break;
		default:
			break;
		}
	}

	@Override
	public int[] adapterViewIds() {
		// Lists the three galleries that this page fills with ItemAdapters.
		return new int[] { ViewIds.topic_gallery, ViewIds.image_gallery, ViewIds.player_gallery };
	}
}
