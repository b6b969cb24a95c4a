/*
 * Shows a user's profile page, either the signed-in user's own profile or someone else's, chosen
 * by the "is_myprofile" intent extra. The constructor registers for notifications, and
 * onViewCreated runs refreshAll. That binds the views, fills the header and starts a profile
 * request. Its reply fills the name, counts, avatar and friend button, and then starts the game
 * list request. The user shown always comes from getDisplayUser, which returns the login user for
 * the own profile and the passed-in userModel otherwise. Friend actions share friendState, which
 * is written when the button is drawn and read when it is clicked. Notifications and handler
 * message 1 re-run parts of this flow.
 */
package com.elmetia.profile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.util.bitmap.ImageLoadListener;
import com.elmetia.account.api.AccountApi;
import com.elmetia.analytics.Analytics;
import com.elmetia.callback.ProfileCallback;
import com.elmetia.cell.AvatarCell;
import com.elmetia.core.DefaultFeatureFlags;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.MessageStatusManager;
import com.elmetia.core.page.BasePage;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.forum.BaseInfo;
import com.elmetia.forum.GameInfo;
import com.elmetia.forum.JSONModel;
import com.elmetia.forum.Paginator;
import com.elmetia.forum.StatusModel;
import com.elmetia.forum.User;
import com.elmetia.image.ImageLoader;
import com.elmetia.login.KTLoginManager;
import com.elmetia.addfriends.api.NearbyApi;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.DefaultIconImage;
import com.elmetia.tools.ToolUtils;
import com.elmetia.ui.DialogHelper;
import com.elmetia.widget.ButtonTouchListener;
import com.elmetia.widget.HorizontalListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Observer;

/**
 * Each notification name registered in the constructor has a matching branch in
 * handleNotification.
 */
public class ProfileController extends BasePage implements Observer {

	/**
	 * Static, so it is shared by every instance. Within this class it is only ever cleared, when
	 * the own profile opens its friend list.
	 */
	public static boolean needsRefresh = false;

	/**
	 * Fixed at construction. It picks the layout, the title bar, the source of the displayed user
	 * and which notifications are observed.
	 */
	private boolean isMyProfile;

	private ImageView genderView;

	private User userModel;
	private TextView nameText;
	private ImageView avatarView;
	private TextView descriptionText;
	private TextView friendCountText;
	private TextView topicCountText;
	private TextView followCountText;
	private View topicEntryView;
	private View likeEntryView;
	private TextView topicLabelText;
	private TextView likeLabelText;
	private View signatureContainer;
	private TextView signatureText;
	private HorizontalListView gameListView;

	/**
	 * Created lazily on the first showGameList call. Later calls reuse it instead of attaching a
	 * new listener.
	 */
	private AdapterView.OnItemClickListener gameItemClickListener;

	private TextView friendButton;
	/**
	 * 0 means not friends, 1 means friends and 2 means an invitation was sent. Any other value,
	 * such as 3 when viewing yourself, hides the button. onClick reads it to choose between adding
	 * and deleting a friend.
	 */
	private int friendState;

	public ProfileController(Context context, Intent intent, HashMap<String, Object> paramObjects) {
		super(context, intent);

		// For another user's profile this is the user shown. For the own profile it only keeps the
		// latest fetched copy, because getDisplayUser reads the login user instead.
		this.userModel = (User) paramObjects.get("model");
		// A null intent is treated as another user's profile.
		isMyProfile = intent != null && intent.getBooleanExtra("is_myprofile", false);

		NotificationCenter.addObserver(this, "elmetia.notification.account.loginstatuschanged");
		if (isMyProfile) {
			// These two bind observers are registered only while the login user still lacks an
			// email or phone number, so a later bind rebuilds the page.
			if (TextUtils.isEmpty(getDisplayUser().email)) {
				NotificationCenter.addObserver(this, "elmetia.notification.account.email.bind");
			}
			if (TextUtils.isEmpty(getDisplayUser().phoneNumber)) {
				NotificationCenter.addObserver(this, "elmetia.notification.account.phone.bind");
			}
			NotificationCenter.addObserver(this, "com.elmetia.newmsgstatus.changed");
			NotificationCenter.addObserver(this, "com.elmetia.notification.account.nickname.changed");
			NotificationCenter.addObserver(this, "com.elmetia.notification.account.gender.changed");
			NotificationCenter.addObserver(this, "elmetia.notification.account.useravatarchanged");

			if (DefaultFeatureFlags.communityEnabled) {
				NotificationCenter.addObserver(this, "elmetia.notification.community.deletedtopic");
			}
		} else {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("from", "others");
			Analytics.trackEvent(getContext(), "elmetia_community_view_userprofile");
		}
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		// Besides the first creation, this is called again from notifications, handler message 1
		// and the topic callback. Each call re-finds the views and requests the profile again.
		if (view == null)
			return;
		showLoading();
		refreshAll();
	}

	@Override
	protected int getLayoutId() {
		return isMyProfile ? LayoutIds.myProfile : LayoutIds.userProfile;
	}

	@Override
	protected View createTitleBar(final Context context) {
		TitleBarFactory.LoaderOptions options = new TitleBarFactory.LoaderOptions();
		if (isMyProfile) {
			options.rightButtonIcon = DrawableIds.settingsIcon;
			options.rightButtonListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Analytics.trackEvent(getContext(), "elmetia_community_profile_click_setting");
					AccountSettingsPage controller = new AccountSettingsPage(context, null);
					// The settings page is pushed as a new page on top of this one.
					pushControllerInHorizontal(context, controller);
				}
			};
			options.title = context.getString(StringIds.myProfile);
		} else {
			options.showBackButton = true;
			options.title = context.getString(StringIds.userProfile);
		}
		return TitleBarFactory.createNavBar(getContext(), this, options);
	}

	/**
	 * Both branches format the game-list title with the same template, filled with either the "my
	 * profile" string or the "other user" string. Both branches then call loadUserInfo(false), so
	 * every header refresh also ends with the game list being reloaded.
	 */
	private void refreshHeader() {
		Activity mActivity = (Activity) getContext();
		if (isMyProfile) {
			if (DefaultFeatureFlags.communityEnabled) {
				likeEntryView.setVisibility(View.VISIBLE);
				topicLabelText.setText(mActivity.getString(StringIds.topics));
				likeLabelText.setText(mActivity.getString(StringIds.likes));

			}
			String p = mActivity.getString(StringIds.gameListTitleFormat);
			descriptionText.setText(String.format(ToolUtils.formatPlaceholders(p), mActivity.getString(StringIds.myProfile)));
			loadUserInfo(false);
		} else {
			if (DefaultFeatureFlags.communityEnabled) {
				likeEntryView.setVisibility(View.VISIBLE);
				topicLabelText.setText(mActivity.getString(StringIds.topics));
				likeLabelText.setText(mActivity.getString(StringIds.likes));
			}

			String p1 = mActivity.getString(StringIds.gameListTitleFormat);
			descriptionText.setText(String.format(ToolUtils.formatPlaceholders(p1), mActivity.getString(StringIds.otherUser)));
			loadUserInfo(false);
		}
		// Gender 1 shows the male icon and 2 the female icon. Any other value leaves the current
		// background unchanged.
		if (getDisplayUser() != null && getDisplayUser().gender == 1) {
			genderView.setBackgroundResource(DrawableIds.genderMale);
		} else if (getDisplayUser() != null && getDisplayUser().gender == 2) {
			genderView.setBackgroundResource(DrawableIds.genderFemale);
		}
	}

	/**
	 * The order matters. findViews must run first because refreshHeader and updateBadges use the
	 * fields it assigns.
	 */
	private void refreshAll() {
		findViews();
		refreshHeader();
		updateBadges();
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
	}

	private void findViews() {

		View view = getView();

		avatarView = (ImageView) view.findViewById(ViewIds.avatar);

		nameText = (TextView) view.findViewById(ViewIds.nickname);
		// friendCountText and friendButton are assigned only for another user's profile with
		// friends enabled, so they stay null otherwise. updateFriendButton checks friendsEnabled
		// before it touches friendButton.
		if (!isMyProfile) {
			if (DefaultFeatureFlags.friendsEnabled) {
				friendCountText = (TextView) view.findViewById(ViewIds.friendCount);
				friendButton = (TextView) view.findViewById(ViewIds.friendButton);
			} else {
				view.findViewById(ViewIds.friendButton).setVisibility(View.GONE);
			}
		}

		// With community disabled, the topic and like fields stay null and their entries are
		// hidden. updateBadges and handleMessage check these fields for null before using them.
		if (DefaultFeatureFlags.communityEnabled) {
			topicEntryView = view.findViewById(ViewIds.topicEntry);
			likeEntryView = view.findViewById(ViewIds.likeEntry);
			topicCountText = (TextView) view.findViewById(ViewIds.topicCount);
			followCountText = (TextView) view.findViewById(ViewIds.likeCount);
			topicLabelText = (TextView) view.findViewById(ViewIds.topicLabel);
			likeLabelText = (TextView) view.findViewById(ViewIds.likeLabel);

			topicEntryView.setOnTouchListener(new ButtonTouchListener());
			likeEntryView.setOnTouchListener(new ButtonTouchListener());
		} else {
			view.findViewById(ViewIds.topicEntry).setVisibility(View.GONE);
			view.findViewById(ViewIds.likeEntry).setVisibility(View.GONE);
		}

		gameListView = (HorizontalListView) view.findViewById(ViewIds.gameList);

		descriptionText = (TextView) view.findViewById(ViewIds.gameListTitle);

		genderView = (ImageView) view.findViewById(ViewIds.gender);

		signatureContainer = view.findViewById(ViewIds.signatureContainer);
		signatureText = (TextView) view.findViewById(ViewIds.signature);
	}

	/**
	 * Runs only from a successful profile reply, after userModel or the login user has been
	 * updated. Counts are wrapped in parentheses, so a topicFollowCount of 5 is shown as "(5)".
	 */
	private void refreshUserInfo(boolean isUpData) {
		updateAvatar();

		nameText.setText(getDisplayUser().nickname);
		if (DefaultFeatureFlags.communityEnabled) {
			int topicFollowCount = getDisplayUser().topicFollowCount;
			topicCountText.setText("(" + topicFollowCount + ")");
			followCountText.setText("(" + getDisplayUser().beLikedCount + ")");
		}

		if (DefaultFeatureFlags.friendsEnabled && !isMyProfile) {
			friendCountText.setText("(" + getDisplayUser().friendCount + ")");
		}

		if (DefaultFeatureFlags.friendsEnabled && !isMyProfile) {
			// Logged out gives state 0 (the add button), viewing yourself gives state 3 (which
			// hides the button), and otherwise the server is asked for the state.
			if (!KTLoginManager.isLoggedIn()) {
				updateFriendButton(0);
			} else {
				if (getDisplayUser().isCurrentUser()) {
					updateFriendButton(3);
				} else {
					loadFriendStatus();
				}
			}
		}
		// the game list is only reloaded on a full refresh
		if (!isUpData) {
			loadData();
		}
	}

	/**
	 * Needs a logged-in user, because it reads getLoginUser().userId. Every caller checks
	 * isLoggedIn or sits behind that check.
	 */
	private void loadFriendStatus() {
		int tag = NearbyApi.getFriendStatus(KTLoginManager.getLoginUser().userId, getDisplayUser().userId, new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean state, Object data, Object error) {
				if (state) {
					StatusModel statusModel = (StatusModel) data;
					if (statusModel != null) {
						friendState = statusModel.status;
						// The friend list entry is shown only when the users are already friends
						// (state 1).
						getView().findViewById(ViewIds.friendListEntry).setVisibility(friendState == 1 ? View.VISIBLE : View.GONE);
						updateFriendButton(friendState);
					} else {
						// A reply that succeeds but has no data shows the error. A failed request
						// shows nothing.
						PageUtils.showError(error);
					}
				}
			}
		});
		addRequestTag(tag);
	}

	/**
	 * Stores the state first, so a later click acts on what is drawn. Only state 1 adds the touch
	 * feedback listener.
	 */
	private void updateFriendButton(int status) {
		if (DefaultFeatureFlags.friendsEnabled) {
			friendState = status;
			friendButton.setVisibility(View.VISIBLE);
			switch (friendState) {
				case 0:
					// add
					friendButton.setBackgroundResource(DrawableIds.addFriendButtonBg);
					friendButton.setText(StringIds.addFriend);
					break;
				case 1:
					// friends
					friendButton.setBackgroundResource(DrawableIds.friendButtonBg);
					friendButton.setText(StringIds.friends);
					friendButton.setOnTouchListener(new ButtonTouchListener());
					break;
				case 2:
					// invitation sent
					friendButton.setBackgroundResource(DrawableIds.invitedButtonBg);
					friendButton.setText(StringIds.invitationSent);
					break;
				default:
					friendButton.setVisibility(View.GONE);
					break;
			}
		}
	}

	/**
	 * Each game is wrapped in an AvatarCell, and a null list gives an empty row. Every item must
	 * be a GameInfo, because of the cast.
	 */
	private void showGameList(ArrayList<JSONModel> games, int page) {
		Activity mActivity = (Activity) getContext();
		ArrayList<ListItem> gameItemList = new ArrayList<ListItem>();
		gameListView = (HorizontalListView) getView().findViewById(ViewIds.gameList);
		gameItemList.clear();
		int len = games == null ? 0 : games.size();
		for (int i = 0; i < len; i++) {
			AvatarCell tempItem = new AvatarCell((GameInfo) games.get(i));
			gameItemList.add(tempItem);
		}
		// After the first page, the existing adapter's contents are replaced, which assumes an
		// ItemAdapter is already set on gameListView. On the first page a new adapter is built.
		if (!isFirstPage(page)) {
			ItemAdapter adapter = (ItemAdapter) gameListView.getAdapter();
			adapter.clear();
			adapter.addAll(gameItemList);

		} else {
			ItemAdapter adapter = new ItemAdapter(mActivity, gameListView, gameItemList);
			gameListView.setAdapter(adapter);
		}
		setupGameClickListener();

	}

	/**
	 * Attaches the listener only on its first call, and later calls do nothing. A tap opens the
	 * game's download URL only when the cell, its model and the URL are all non-null.
	 */
	private void setupGameClickListener() {
		if (gameItemClickListener == null) {
			gameItemClickListener = new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					AvatarCell adapterItem = (AvatarCell) gameListView.getAdapter().getItem(position);
					if (adapterItem != null) {
						GameInfo gameModel = (GameInfo) adapterItem.getModel();
						if (gameModel != null) {
							String url = gameModel.getDownloadUrl();
							if (url != null) {
								HashMap<String, String> params = new HashMap<String, String>();
								if (isMyProfile) {
									params.put("from", "self");
								} else {
									params.put("from", "others");
								}
								Analytics.trackEvent(ElmeTiaCore.getContext(), "elmetia_cross_promotion_profile");
								ToolUtils.openUrl(url);
							}
						}
					}
				}
			};
			gameListView.setOnItemClickListener(gameItemClickListener);
		}
	}

	@Override
	protected void loadData() {
		// The page number is captured before the request, so the reply is shown for the page that
		// was current when it was sent.
		final int curPage = getCurrentPage();
		int tag = NearbyApi.getGameList(getDisplayUser().userId, new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean state, Object data, Object error) {
				// Replies that arrive after the page is destroyed are dropped, because the view
				// fields have been cleared by then.
				if (isDestroyed()) {
					return;
				}
				if (state) {
					Paginator pagination = (Paginator) data;
					if (pagination != null) {
						ArrayList<JSONModel> gameList = pagination.getItems();
						showGameList(gameList, curPage);
					} else {
						PageUtils.showError(error);
					}

				}
			}
		});
		addRequestTag(tag);
	}

	/**
	 * Sends no request when there is no user to show. forceRefresh is passed on as
	 * refreshUserInfo's isUpData. Every call in this class passes false, so each reply also
	 * reloads the game list.
	 */
	protected void loadUserInfo(final boolean forceRefresh) {
		if (getDisplayUser() == null) {
			return;
		}

		int tag = AccountApi.getUserProfile(getDisplayUser().userId, new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean state, Object data, Object error) {
				if (isDestroyed()) {
					return;
				}
				hideLoading();
				User user = null;
				if (state) {
					user = (User) data;
					if (user != null) {
						// The fetched copy takes the token of the user that was displayed before,
						// so replacing userModel keeps that token.
						user.userToken = getDisplayUser().userToken;
						userModel = user;

						// For the own profile, the display user is always read from
						// KTLoginManager, not from userModel. So the refreshed data is merged into
						// the login user and shown through it.
						if (isMyProfile) {
							KTLoginManager.getLoginUser().mergeFrom(user);
							KTLoginManager.saveCurrentLoginUser(getContext());
						}

						// This must run after the merge above. For the own profile,
						// refreshUserInfo reads the login user, not the fetched copy.
						refreshUserInfo(forceRefresh);
						updateGenderBackground();
						// The signature row is shown only on the own profile and only when
						// username is non-empty. Otherwise its visibility is left as it was.
						if (isMyProfile && !TextUtils.isEmpty(getDisplayUser().username)) {
							signatureContainer.setVisibility(View.VISIBLE);
							signatureText.setText(getDisplayUser().username);
						}
					}
				} else {
					PageUtils.showError(error);
				}
			}
		});
		addRequestTag(tag);
	}

	/**
	 * The profile has no paging, so loading more is turned off in both hooks.
	 */
	@Override
	protected boolean shouldLoadMore() {
		return false;
	}

	@Override
	protected boolean shouldStopLoadingMore() {
		return false;
	}

	/**
	 * Drops view and model references before the base class tears the page down. The isDestroyed
	 * checks in the request callbacks stop late replies from using these cleared fields.
	 */
	@Override
	public void onDestroy(Context context) {
		gameListView = null;
		userModel = null;
		avatarView = null;
		nameText = null;
		descriptionText = null;
		followCountText = null;
		friendCountText = null;
		topicCountText = null;
		topicEntryView = null;
		likeEntryView = null;
		likeLabelText = null;
		topicLabelText = null;
		gameItemClickListener = null;
		super.onDestroy(context);
	}

	/**
	 * Lists the view ids whose clicks are handled in onClick below.
	 */
	@Override
	public int[] viewsHasClickEvent() {
		return new int[] {
				ViewIds.topicEntry,
				ViewIds.friendListEntry,
				ViewIds.likeEntry,
				ViewIds.friendButton };
	}

	/**
	 * Records the click first, then stops if PageUtils.requireLogin reports no login. On success
	 * it tells other pages through an invitation-sent notification carrying the displayed user,
	 * then redraws the button as state 2.
	 */
	private void addFriend() {
		Analytics.trackEvent(getContext(), "elmetia_community_profile_click_add_friend");
		if (!PageUtils.requireLogin(this)) {
			return;
		}
		showLoading();
		int tag = NearbyApi.addFriends(getDisplayUser().userId, new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean state, Object data, Object error) {
				hideLoading();
				if (state) {
					NotificationData notification = new NotificationData("com.elmetia.notification.friend.invitation.sent");
					notification.payload = getDisplayUser();
					NotificationCenter.postNotification(notification);

					updateFriendButton(2);
					ToolUtils.showToast(StringIds.friendRequestSent);
				} else {
					PageUtils.showError(error);
				}
			}
		});
		addRequestTag(tag);
	}

	/**
	 * Asks for confirmation, with the user's nickname put into the message. Login is checked only
	 * after the user confirms. A successful delete sets state 0, shows a toast and posts a delete
	 * notification carrying the displayed user.
	 */
	private void confirmDeleteFriend() {
		if (DefaultFeatureFlags.friendsEnabled) {
			Activity activity = (Activity) getContext();
			String message = String.format(ToolUtils.formatPlaceholders(activity.getString(StringIds.deleteFriendConfirmFormat)), getDisplayUser().nickname);
			DialogHelper.showMessageDialog(activity, null, message, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					if (!PageUtils.requireLogin(ProfileController.this)) {

						return;
					}

					showLoading();

					int tag = NearbyApi.deleteFriend(getDisplayUser().userId, new KTNetRequestListener() {

						@Override
						public void onNetRequestComplete(KTNetRequest req, boolean state, Object data, Object error) {
							hideLoading();
							if (state) {
								updateFriendButton(0);

								ToolUtils.showToast(StringIds.friendDeleted);

								NotificationData ntf = new NotificationData("com.elmetia.notification.friend.delete");
								ntf.payload = getDisplayUser();
								NotificationCenter.postNotification(ntf);
							} else {
								PageUtils.showError(error);
							}
						}
					});
					addRequestTag(tag);
				}
			}, true);
		}
	}

	/**
	 * Each entry pushes a new page and passes the displayed user as "model", together with the
	 * same "is_myprofile" flag.
	 */
	public void onClick(View v) {
		final int id = v.getId();
		if (id == ViewIds.topicEntry) {
			String eventId = "elmetia_community_profile_click_topic";
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("from", isMyProfile ? "myself" : "others");
			Analytics.trackEvent(getContext(), eventId);
			// create topic list controller
			Intent intent = new Intent();
			intent.putExtra("is_myprofile", isMyProfile);
			HashMap<String, Object> paramObjects = new HashMap<String, Object>();
			paramObjects.put("model", getDisplayUser());
			// When the topic page reports changed replies, this page rebuilds itself through
			// onViewCreated.
			ProfileCallback callback = new ProfileCallback() {
				@Override
				public void onRepliesChanged() {
					onViewCreated(ElmeTiaCore.getContext(), getView());
				}
			};
			paramObjects.put("callback", callback);
			MyTopicsController controller = new MyTopicsController(ElmeTiaCore.getContext(), intent, paramObjects);
			pushControllerInHorizontal(ElmeTiaCore.getContext(), controller);
		} else if (id == ViewIds.friendListEntry) {
			// create user list controller
			Intent intent = new Intent();
			intent.putExtra("is_myprofile", isMyProfile);
			HashMap<String, Object> paramObjects2 = new HashMap<String, Object>();
			paramObjects2.put("model", getDisplayUser());
			UserListController controller2 = new UserListController(ElmeTiaCore.getContext(), intent, paramObjects2);
			pushControllerInHorizontal(ElmeTiaCore.getContext(), controller2);
			if (isMyProfile) {
				needsRefresh = false;
			}

		} else if (id == ViewIds.likeEntry) {
			String eventId = "elmetia_community_profile_click_like";
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("from", isMyProfile ? "myself" : "others");
			Analytics.trackEvent(getContext(), eventId);
			Intent intent = new Intent();
			HashMap<String, Object> paramObjects = new HashMap<String, Object>();
			intent.putExtra("is_myprofile", isMyProfile);
			paramObjects.put("model", getDisplayUser());
			// create user likes controller
			UserLikesPage controller = new UserLikesPage(ElmeTiaCore.getContext(), intent, paramObjects);
			pushControllerInHorizontal(ElmeTiaCore.getContext(), controller);
		} else if (id == ViewIds.friendButton) {
			// The action depends on friendState: 0 adds a friend and 1 asks to delete. Any other
			// state, including 3 and the already-invited state 2, does nothing.
			if (friendState == 0) {
				addFriend();
			} else if (friendState == 1) {
				confirmDeleteFriend();
			} else if (friendState == 2) {
				// invitation already sent, nothing to do
			}
		}
	}

	/**
	 * Returns a config only for the own profile, when cross promotion is on and
	 * BaseInfo.isModuleEnabled(3) is true. Otherwise it returns null.
	 */
	@Override
	protected Hashtable<String, Object> getMoreGameConfig() {
		if (DefaultFeatureFlags.crossPromotionEnabled && isMyProfile && BaseInfo.isModuleEnabled(3)) {
			Hashtable<String, Object> config = new Hashtable<String, Object>();
			config.put("analytics", "profile");
			return config;
		}
		return null;
	}

	private void updateGenderBackground() {
		if (genderView != null) {
			if (getDisplayUser().gender == 1) {
				genderView.setBackgroundResource(DrawableIds.genderMale);
			} else if (getDisplayUser().gender == 2) {
				genderView.setBackgroundResource(DrawableIds.genderFemale);
			}
		}
	}

	/**
	 * Every read of the shown user goes through here, except the not-own-profile login branch of
	 * handleNotification, which reads userModel directly. loadUserInfo returns early when this is
	 * null.
	 */
	private User getDisplayUser() {
		return isMyProfile ? KTLoginManager.getLoginUser() : userModel;
	}

	/**
	 * With a head URL, tapping the avatar opens the full image. The own profile uses the login
	 * user's bitmap, while other users load a 120 by 120 version of the URL through the icon
	 * cache. Without a URL, the default avatar is shown and the tap handler is removed.
	 */
	private void updateAvatar() {
		if (!TextUtils.isEmpty(getDisplayUser().headUrl)) {
			avatarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PageUtils.showImageData(null, null, getDisplayUser().headUrl);
				}
			});
			if (isMyProfile) {
				User user = KTLoginManager.getLoginUser();
				avatarView.setImageBitmap(user.getAvatar());
			} else {
				ImageLoader.getIconCache().load(DefaultIconImage.buildSizedUrl(getDisplayUser().headUrl, 120, 120), new ImageLoadListener() {

					@Override
					public void onStart() {
					}

					@Override
					public void onLoaded(Bitmap bitmap) {
						// A null bitmap keeps the current image, and a page destroyed during the
						// load is left untouched.
						if (bitmap == null) {
							return;
						}
						if (!isDestroyed()) {
							avatarView.setImageBitmap(bitmap);
						}
					}
				});
			}

		} else {
			avatarView.setImageResource(DrawableIds.defaultAvatar);
			avatarView.setOnClickListener(null);
		}
	}

	@Override
	public void handleNotification(NotificationData notification) {
		super.handleNotification(notification);

		// On the own profile the rebuild goes through handler message 1. On another profile the
		// friend button is recomputed the same way refreshUserInfo does it.
		if ("elmetia.notification.account.loginstatuschanged".equals(notification.name)) {
			if (isMyProfile) {
				getHandler().sendEmptyMessage(1);
			} else {
				if (KTLoginManager.isLoggedIn()) {
					if (userModel.isCurrentUser()) {
						updateFriendButton(3);
					} else {
						loadFriendStatus();
					}
				} else {
					updateFriendButton(0);
				}
			}
		} else if ("elmetia.notification.account.email.bind".equals(notification.name)
				|| "elmetia.notification.account.phone.bind".equals(notification.name)) {
			// Binding an email or phone number rebuilds the whole page.
			onViewCreated(ElmeTiaCore.getContext(), getView());
		} else if (notification.matchesName("com.elmetia.newmsgstatus.changed")) {
			updateBadges();
		} else if (notification.matchesName("com.elmetia.notification.account.nickname.changed")) {
			if (isMyProfile) {
				nameText.setText(KTLoginManager.getLoginUser().nickname);
			}
		} else if (notification.matchesName("com.elmetia.notification.account.gender.changed")) {
			if (isMyProfile) {
				updateGenderBackground();
			}
		} else if (notification.matchesName("elmetia.notification.account.useravatarchanged")) {
			if (isMyProfile) {
				updateAvatar();
			}
		} else if (notification.matchesName("elmetia.notification.community.deletedtopic")) {
			// Reloads the profile so that the topic and like counts reflect the deleted topic.
			loadUserInfo(false);
		}
	}

	/**
	 * Only the own profile with community enabled shows badges. Each badge is visible only while
	 * MessageStatusManager.hasNewMessage returns true for its code.
	 */
	private void updateBadges() {
		if (isMyProfile && DefaultFeatureFlags.communityEnabled) {
			if (topicEntryView != null)
				topicEntryView.findViewById(ViewIds.topicBadge).setVisibility(MessageStatusManager.hasNewMessage(8) ? View.VISIBLE : View.GONE);

			if (likeEntryView != null)
				likeEntryView.findViewById(ViewIds.likeBadge).setVisibility((MessageStatusManager
						.hasNewMessage(16)) ? View.VISIBLE : View.GONE);

		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case 1:
				// When logged in, the title bar is recreated. When logged out, both badges are
				// hidden, since 8 is View.GONE. In both cases the page is then rebuilt, and the
				// message is always passed on to the base class.
				if (isMyProfile) {
					if (KTLoginManager.isLoggedIn()) {
						createTitleBar(ElmeTiaCore.getContext());
					} else {
						if (topicEntryView != null && topicEntryView.findViewById(ViewIds.topicBadge) != null) {
							topicEntryView.findViewById(ViewIds.topicBadge).setVisibility(8);
						}
						if (likeEntryView != null && likeEntryView.findViewById(ViewIds.likeBadge) != null) {
							likeEntryView.findViewById(ViewIds.likeBadge).setVisibility(8);
						}
					}
					onViewCreated(ElmeTiaCore.getContext(), getView());
				}
				break;
			default:
				break;
		}
		return super.handleMessage(msg);
	}
}
