/*
 * Coordinates a single community overlay for a host activity. It tracks whether the overlay is
 * expanded, shows a bottom-anchored popup for incoming notices, and forwards appear, disappear,
 * reward and deep-link events to listeners the host sets. The private constructor subscribes the
 * one instance to login-status, new-notice and base-info notifications, and update() routes each
 * of these to login propagation, a notice popup or a device check. Static helpers chain the
 * startup requests: fetchAppConfig loads or refreshes base info, then refreshUserInfo runs
 * checkDevice, and its success restarts the message pullers. Much of the state is static and
 * shared, including the current popup, the expanded flag, the user-action flags and both notice
 * lists.
 */
package com.elmetia.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvotec.config.ChannelConfig;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.ImageLoadListener;
import com.elmetia.addfriends.FriendsPageState;
import com.elmetia.addfriends.search.ContactsFriendsPage;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.api.ApiClient;
import com.elmetia.core.page.PageUtils;
import com.elmetia.paging.GameInformPagination;
import com.elmetia.forum.BaseInfo;
import com.elmetia.forum.JSONModel;
import com.elmetia.forum.Notification;
import com.elmetia.forum.User;
import com.elmetia.image.ImageLoader;
import com.elmetia.login.KTLoginManager;
import com.elmetia.notice.NoticeManager;
import com.elmetia.notice2.NoticeArrayStack;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTRewardItem;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.DefaultIconImage;
import com.elmetia.tools.Tools;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class CommunityController implements Callback, Observer {
	public interface CommandListener {
	}

	/**
	 * Flipped only by setExpanded. New-notice popups appear only while it is false, and
	 * openCommunity records its analytics event only while it is true.
	 */
	public static boolean expanded = false;
	private ElmeTia.OnDispatchRewardsListener rewardsListener;
	private ElmeTia.OnAppearListener appearListener;
	private ElmeTia.OnDisappearListener disappearListener;
	private ElmeTia.OnActivityStatusChangedListener statusChangedListener;
	private ElmeTia.OnDeepLinkListener deepLinkListener;

	/**
	 * Set by markNeedsUpdate. It is cleared by applyPendingUpdate after a screenshot capture, or
	 * by consumeUpdateFlag, whichever runs first.
	 */
	private boolean needsUpdate;

	/**
	 * Static so that the static dismissPopup can close whatever popup showInformPopup created
	 * last.
	 */
	private static PopupWindow popupWindow;

	private FrameLayout container;
	public static String generalState = "state_general";
	public static boolean flagReset = false;
	/**
	 * Bit set built up by addUserActionFlag. For example, flags 2 and 4 give 6, so the next
	 * user-action notification resets it to 0 and sends one message. A second action with no new
	 * flags finds 0 and sends nothing.
	 */
	private static int userActionFlags;
	/**
	 * 当前channel
	 */
	public static String channelId;

	public static int pendingCount = 0;

	/**
	 * Replaced wholesale in update with the stack's interstitial list. showPendingNotices only
	 * checks whether it is non-empty.
	 */
	public static ArrayList<JSONModel> unreadInforms = new ArrayList<JSONModel>();
	/**
	 * Replaced in update with the stack's medium list. After its last element is shown as a popup,
	 * the list is cleared so those notices are not shown again.
	 */
	public static ArrayList<JSONModel> latestInforms = new ArrayList<JSONModel>();
	/**
	 * Bound to the main looper, so handleMessage runs on the UI thread whichever thread calls
	 * postAction.
	 */
	private Handler handler;
	private static CommunityController instance;

	public void markNeedsUpdate() {
		needsUpdate = true;
	}

	/**
	 * Read-and-clear on the singleton, creating it if needed. It returns true at most once per
	 * markNeedsUpdate call.
	 */
	public static boolean consumeUpdateFlag() {
		boolean b = CommunityController.getInstance().needsUpdate;
		CommunityController.getInstance().needsUpdate = false;
		return b;
	}

	public void applyPendingUpdate() {
		if (needsUpdate) {
			KTLog.v("ElmeTiaCallStack", "update");
			// The core context is cast to Activity, so it must be one whenever a pending update is
			// applied.
			Tools.captureScreenshotInGLThread((Activity) (ElmeTiaCore.getContext()));
			needsUpdate = false;
		}
	}

	public static void setChannel(String pChannelId) {
		// The id is kept both in this static field and in ChannelConfig under the core context.
		channelId = pChannelId;
		ChannelConfig.setChannelId(ElmeTiaCore.getContext(), pChannelId);
	};

	/**
	 * Only getInstance calls this and it caches the result, so the three notification observers
	 * are registered just once.
	 */
	private CommunityController() {
		CommunityController.expanded = false;
		flagReset = false;

		NotificationCenter.addObserver(this, "elmetia.notification.account.loginstatuschanged");
		NotificationCenter.addObserver(this, "com.elmetia.newnotification.received");
		NotificationCenter.addObserver(this, "com.elmetia.notification.baseinfo.autoupdated");

		handler = new Handler(Looper.getMainLooper(), this);
	}

	/**
	 * Synchronized so that two threads cannot each build an instance and register duplicate
	 * observers.
	 */
	public static synchronized CommunityController getInstance() {
		if (instance == null) {
			instance = new CommunityController();
		}
		return instance;

	}

	/**
	 * 显示通知
	 * 
	 * @param inform
	 *            通知
	 */
	public void showInformPopup(final JSONModel inform) {
		// Does nothing while NoticeManager has a notice showing, if that build switch is on, so
		// the two notice styles never overlap.
		if (BuildConfig_v1.ENABLED && NoticeManager.isShowing)
			return;
		if (container == null) {
		}
		// Any earlier popup is closed first, so at most one inform popup is visible at a time.
		dismissPopup();

		final Activity activity = (Activity) (ElmeTiaCore.getContext());
		LayoutInflater inflater = activity.getLayoutInflater();

		View view = inflater.inflate(LayoutIds.informPopup, null);
		final PopupWindow pwindow = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow = pwindow;
		// Compares against the static field because a newer popup may already have replaced
		// popupWindow by the time this one is dismissed.
		pwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				if (popupWindow == pwindow) {
					popupWindow = null;
				}
			}
		});
		final PopupWindow window = pwindow;
		// A tap on the outer view only closes the popup. A tap on the inner frame closes it and
		// opens the message box.
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				window.dismiss();
			}
		});
		View contentView = view.findViewById(ViewIds.informFrame);
		contentView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				window.dismiss();
				PageUtils.openMessageBox();
			}
		});

		TextView informTitle = (TextView) view.findViewById(ViewIds.informTitle);
		// The inform passed in must be a Notification. Any other JSONModel subtype throws
		// ClassCastException here.
		informTitle.setText(((Notification) inform).title);
		TextView informContent = (TextView) view.findViewById(ViewIds.informContent);
		informContent.setText(((Notification) inform).content);
		TextView informRead = (TextView) view.findViewById(ViewIds.informRead);
		informRead.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				window.dismiss();
				// The read button closes the popup and posts command 4 with no listener through
				// the main-thread handler.
				CommunityController.this.postAction(4, null);
			}
		});
		ImageView informClose = (ImageView) view.findViewById(ViewIds.informClose);
		informClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				window.dismiss();
			}
		});
		final ImageView icon = (ImageView) view.findViewById(ViewIds.informIcon);
		if (!TextUtils.isEmpty(((Notification) inform).iconUrl)) {
			icon.setVisibility(View.VISIBLE);
			ImageLoader.initialize();
			// Requests a 120 by 120 sized version of the icon URL. A null bitmap leaves the
			// inflated default image in place.
			ImageLoader.getIconCache().load(DefaultIconImage.buildSizedUrl(((Notification) inform).iconUrl, 120, 120), new ImageLoadListener() {

				@Override
				public void onStart() {
				}

				@Override
				public void onLoaded(Bitmap bitmap) {
					if (bitmap != null) {
						icon.setImageBitmap(bitmap);
					}
				}
			});
		} else {
			icon.setVisibility(View.GONE);
		}
		// A transparent background together with outside-touchable lets a touch outside the popup
		// dismiss it.
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchable(true);
		popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
		// Centered horizontally and raised 100 pixels from the bottom of the decor view.
		popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER | Gravity.BOTTOM, 0, 100);
		Analytics.logUsage(activity);
	}

	public void postAction(int command, CommandListener listener) {
		if (this.handler != null) {
			// Message what is 1, arg1 carries the command and obj carries the listener.
			// handleMessage accepts what 1 without reading the other fields.
			Message msg = handler.obtainMessage(1, command, 0, listener);
			msg.sendToTarget();
		}
	}

	public static void openCommunity(final Context context) {
		// Pullers are stopped and any popup is closed synchronously. The contacts page is marked
		// to refetch before the analytics check runs.
		MessageStatusManager.stopPullers();
		dismissPopup();
		ContactsFriendsPage.needFetch = true;

		// The analytics event is posted to the UI thread and reads expanded when it runs, not when
		// openCommunity was called.
		if ((Activity) ElmeTiaCore.getContext() != null) {
			((Activity) ElmeTiaCore.getContext()).runOnUiThread(new Runnable() {
				public void run() {
					if (CommunityController.expanded) {
						Analytics.recordEvent(context, "elmetia_community_open", null);
					}
				}
			});
		}
	}

	/**
	 * Restarts the message pullers only if checkDevice reports success. On failure they stay as
	 * they were, for example stopped by openCommunity.
	 */
	private static void refreshUserInfo() {
		checkDevice(ElmeTiaCore.getContext(), new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object responseData, Object carry) {
				if (success) {
					MessageStatusManager.startPullers();
				}
			}
		});
	}

	public static void openCommunityAfterLoad(final Context context) {
		// refreshUserInfo runs after the config request whether it succeeds or fails. If the app
		// key is empty, fetchAppConfig never calls back, so neither launch reporting nor
		// refreshUserInfo happens.
		fetchAppConfig(context, new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object responseData, Object carry) {
				if (success) {
					ElmeTiaCore.reportLaunch(context, true);
				}
				refreshUserInfo();
			}
		});
		// This block is posted right away, not after the config fetch completes.
		if ((Activity) ElmeTiaCore.getContext() != null) {
			((Activity) ElmeTiaCore.getContext()).runOnUiThread(new Runnable() {
				public void run() {
					if (CommunityController.expanded) {
						Analytics.recordEvent(context, "elmetia_community_open", null);
						CommunityController.dismissPopup();
					}
				}
			});
		}
	}

	public void setExpanded(boolean b) {
		// Nothing happens when the requested state equals the current one. Opening records the
		// event, retakes the screenshot and fires the appear listener. Closing marks friends for
		// reload, closes the popup, clears the image cache and fires the disappear listener.
		if (b != CommunityController.expanded) {
			Context context = ElmeTiaCore.getContext();
			if (!CommunityController.expanded) {
				Analytics.recordEvent(context, "elmetia_community_open", null);
				if (BuildConfig_v1.ENABLE_SCREENSHOT) {
					Tools.deleteScreenshotFiles((Activity) ElmeTiaCore.getContext());
					Tools.takeScreenshot((Activity) ElmeTiaCore.getContext());
				}
				if (appearListener != null)
					appearListener.onAppear();
			} else {
				FriendsPageState.setNeedsReload(true);
				dismissPopup();
				releaseResources();
				Analytics.recordEvent(context, "elmetia_community_open", null);
				if (disappearListener != null)
					disappearListener.onDisappear();
			}
			// Toggled only after the listeners run, so they still see the previous value of
			// expanded.
			CommunityController.expanded = !CommunityController.expanded;
		}
	}

	protected void releaseResources() {
		ImageLoader.clearCache();
	}

	public void setRewardsListener(ElmeTia.OnDispatchRewardsListener listener) {
		this.rewardsListener = listener;
	}

	public void setAppearListener(ElmeTia.OnAppearListener listener) {
		this.appearListener = listener;
	}

	public void setDisappearListener(ElmeTia.OnDisappearListener listener) {
		this.disappearListener = listener;
	}

	public void setStatusChangedListener(ElmeTia.OnActivityStatusChangedListener listener) {
		this.statusChangedListener = listener;
	}

	/**
	 * Each call registers a new observer. With several observers, only the first one to see
	 * non-zero flags sends a message, because it resets the flags to 0.
	 */
	public static void observeUserAction(final Handler h) {
		Observer observer = new Observer() {

			@Override
			public void update(Observable observable, Object data) {
				if (data != null && data instanceof NotificationData) {
					NotificationData notification = (NotificationData) data;
					if ("com.elmetia.user.action".equals(notification.name)) {
						if (CommunityController.userActionFlags == 0) {
							return;
						}
						CommunityController.userActionFlags = 0;
						if (h != null) {
							h.sendEmptyMessage(0);
						}
					}
				}
			}
		};
		NotificationCenter.addObserver(observer, "com.elmetia.user.action");
	}

	public static void addUserActionFlag(int flag) {
		CommunityController.userActionFlags |= flag;
	}

	/**
	 * Messages with what 1, as sent by postAction, are reported handled with no further work.
	 * Every other code returns false.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case 1:
				return true;
		}
		return false;
	}

	public ElmeTia.OnActivityStatusChangedListener getStatusChangedListener() {
		return statusChangedListener;
	}

	public void dispatchRewards(ArrayList<KTRewardItem> rewards) {
		if (this.rewardsListener != null) {
			this.rewardsListener.onDispatchRewards(rewards);
		}
	}

	public void onUserStateChanged(User model, String reminder) {
	}

	// 重绘旋转代码
	private static float rotation = 0;
	/**
	 * 旋转阻塞
	 */
	private static boolean rotationLocked;

	/**
	 * 干掉弹窗
	 */
	private static void dismissPopup() {
		// A popup that exists but is not showing is left in the field.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	/**
	 * Normalizes into the range 0 inclusive to 360 exclusive. For example, 725 becomes 5, and -90
	 * stays -90 after the remainder operation, then becomes 270.
	 */
	public static void setRotation(float _rotation) {
		CommunityController.rotation = _rotation;
		CommunityController.rotation %= 360;
		if (CommunityController.rotation < 0) {
			CommunityController.rotation += 360;
		}
	}

	public static float getRotation() {
		return CommunityController.rotation;
	}

	public void showPendingNotices() {
		// Only emptiness is checked. The notices themselves are not passed to showNotice.
		if (BuildConfig_v1.ENABLED && unreadInforms.size() > 0)
			NoticeManager.showNotice(0, null);
	}

	public void update(Observable observable, Object data) {
		if (data == null || !(data instanceof NotificationData)) {
			return;
		}
		NotificationData notification = (NotificationData) data;
		if ("elmetia.notification.account.loginstatuschanged".equals(notification.name)) {
			// Passes the converted login user, or null when logged out. The device check follows
			// only on login.
			KTLoginManager.notifyLoginStatusChanged(KTLoginManager.isLoggedIn() ? KTLoginManager.getLoginUser().toKTUser() : null);
			if (KTLoginManager.isLoggedIn()) {
				checkDeviceRegistration(ElmeTiaCore.getContext());
			}
		} else if (notification.matchesName("com.elmetia.newnotification.received")) {
			// The payload must be a GameInformPagination. A null payload skips the whole branch.
			GameInformPagination inform = (GameInformPagination) (notification.payload);
			KTLog.v("KTCommunity", "onMessagesStateChanged");
			if (inform != null) {
				// 添加新得
				NoticeArrayStack.getInstance().addNotifications(inform.getItems());
				// Both lists are refreshed from the stack after the new items are added.
				CommunityController.latestInforms = NoticeArrayStack.getInstance().getMediumNotifications();
				if (BuildConfig_v1.ENABLED) {
					CommunityController.unreadInforms = NoticeArrayStack.getInstance().getInterstitialNotifications();
				}
				// Only the newest notice, the last element, becomes a popup. Nothing is shown
				// while the overlay is expanded or another notice is up.
				if (!CommunityController.expanded && !NoticeManager.isShowing && CommunityController.latestInforms.size() > 0) {
					showInformPopup((JSONModel) latestInforms.get(latestInforms.size() - 1));
					CommunityController.latestInforms.clear();
				}
			}
		} else if (notification.matchesName("com.elmetia.notification.baseinfo.autoupdated")) {
			refreshUserInfo();
		}
	}

	private static final void checkDeviceRegistration(Context context) {
		checkDevice(context, null);
	}

	public static final void checkDevice(Context context, final KTNetRequestListener delegate) {
		// A null context returns without ever calling the delegate.
		if (context == null) {
			return;
		}

		String deviceUId = SysUtils.generateDeviceId(context);
		// An empty device id or a gameId of 0 or less reports failure synchronously with a null
		// request. Otherwise the delegate goes to the startup upload.
		if (TextUtils.isEmpty(deviceUId) || BaseInfo.gameId <= 0) {
			if (delegate != null) {
				delegate.onNetRequestComplete(null, false, null, null);
			}
			return;
		}

		ApiClient.uploadStartup(delegate);
	}

	public static final void fetchAppConfig(final Context context, final KTNetRequestListener listener) {
		// Saved base info is restored before the request, so the failure path can still rely on
		// it.
		if (!BaseInfo.isLoaded()) {
			BaseInfo.restore(context);
		}

		String appKey = ElmeTiaCore.getAppKey();
		if (TextUtils.isEmpty(appKey)) {
			return;
		}

		ApiClient.getBaseInfo(new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object responseData, Object carry) {
				if (success) {
					// A successful response must be a JSONObject. It is parsed and persisted
					// before the listener hears of it.
					BaseInfo.parse(((JSONObject) responseData).toString());
					BaseInfo.save(context);
					if (listener != null) {
						listener.onNetRequestComplete(request, success, responseData, carry);
					}
				} else {
					if (listener != null) {
						// On failure the listener receives success as true if base info is loaded.
						// For example, offline with a saved config, callers still proceed as if
						// the fetch succeeded.
						listener.onNetRequestComplete(request, BaseInfo.isLoaded(), responseData, carry);
					}
				}
			}
		});
	}

	public static void setRotationLocked(boolean isRotationLocked) {
		CommunityController.rotationLocked = isRotationLocked;
	}

	public void setDeepLinkListener(ElmeTia.OnDeepLinkListener deepLinkListener) {
		this.deepLinkListener = deepLinkListener;
	}

	public void dispatchDeepLink(String ktplayurl) {
		// The URL is dropped when no deep-link listener is set.
		if (deepLinkListener != null) {
			deepLinkListener.onDeepLink(ktplayurl);
		}
	}

}
