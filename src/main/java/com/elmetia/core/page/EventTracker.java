package com.elmetia.core.page;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.DisplayUtil;
import com.elmetia.addfriends.search.HomePage;
import com.elmetia.callback.CancelCallback;
import com.elmetia.chat.ui.KTChatRouter;
import com.elmetia.community.topic.SharePage;
import com.elmetia.core.CommunityController;
import com.elmetia.core.DefaultFeatureFlags;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.hot.page.HotPageController;
import com.elmetia.msgbox.MessageBoxController;
import com.elmetia.profile.ProfileEntryController;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.widget.ControllerStack;

import java.util.HashSet;

/**
 * The SDK's window manager. flush() shows the main window (a FrameDialog over the game's Activity:
 * the tab bar and one content stack shared by the six tab routers) on the tab the pending intent
 * names; dismiss() closes it. The loading calls go to the dialog shown last, or to the main window
 * while it is open. The pending intent is one slot; its actions are marked handled once acted on.
 */
public class EventTracker {

	/** Tab tags: the "target-module" values of the pending intent. */
	public static final int MODULE_HOT = 1000;
	public static final int MODULE_COMMUNITY = 1001;
	public static final int MODULE_FRIENDS = 1002;
	public static final int MODULE_CHAT = 1003;
	public static final int MODULE_MESSAGE_BOX = 1004;
	public static final int MODULE_PROFILE = 1005;

	private static LoginTask container;
	private static FrameDialog frameDialog;
	private static Context windowContext;
	private static TabGroup tabGroup;
	private static ControllerStack contentManager;

	private static Intent pendingIntent;
	private static final HashSet<String> handledActions = new HashSet<String>();

	private static Handler handler;

	private static synchronized Handler getHandler() {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		return handler;
	}

	/**
	 * BaseDialog.show() sets itself, BaseDialog.dismiss() sets null.
	 */
	public static void setContainer(LoginTask loginTask) {
		container = loginTask;
	}

	private static LoginTask getContainer() {
		if (container != null) {
			return container;
		}
		if (frameDialog != null && frameDialog.isShowing()) {
			return frameDialog;
		}
		return null;
	}

	public static void showGlobalLoading() {
		LoginTask task = getContainer();
		if (task != null) {
			task.startLoading();
		}
	}

	public static void hideGlobalLoading() {
		LoginTask task = getContainer();
		if (task != null) {
			task.stopLoading();
		}
	}

	public static void showCancelLoading(CancelCallback callback) {
		LoginTask task = getContainer();
		if (task != null) {
			task.startLoadingWithCallback(callback);
		}
	}

	/**
	 * Shows the main window on the main thread, or, when it is already open over the current
	 * Activity, selects the tab the pending intent names.
	 */
	public static void flush() {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				showWindow();
			}
		});
	}

	/**
	 * Closes the main window. com.elmetia.notification.core.dismiss is posted even when it is not
	 * open, so the SDK's other dialogs close too.
	 */
	public static void dismiss() {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				NotificationCenter.postNotification("com.elmetia.notification.core.dismiss");
				Context context = windowContext;
				FrameDialog dialog = frameDialog;
				releaseWindow();
				if (dialog != null) {
					dialog.close(context);
				}
				CommunityController.getInstance().setExpanded(false);
				CommunityController.flagReset = false;
				pendingIntent = null;
				synchronized (handledActions) {
					handledActions.clear();
				}
			}
		});
	}

	private static void showWindow() {
		Context context = ElmeTiaCore.getContext();
		if (frameDialog != null) {
			if (windowContext == context && frameDialog.isShowing()) {
				selectTab();
				return;
			}
			// The Activity changed: the old window goes, a new one is built over the new Activity.
			FrameDialog old = frameDialog;
			releaseWindow();
			DisplayUtil.dismissDialog(old);
		}

		contentManager = new ControllerStack(context);
		OverlayPanel panel = new OverlayPanel(context, contentManager);
		tabGroup = new TabGroup();
		tabGroup.setParentView(panel.getTabBar());
		addTab(MODULE_HOT, DrawableIds.tabHot, new HotPageController(contentManager));
		if (DefaultFeatureFlags.communityEnabled) {
			addTab(MODULE_COMMUNITY, DrawableIds.tabCommunity, new SharePage(contentManager));
		}
		if (DefaultFeatureFlags.friendsEnabled) {
			addTab(MODULE_FRIENDS, DrawableIds.tabFriends, new HomePage(contentManager));
		}
		if (DefaultFeatureFlags.chatEnabled) {
			addTab(MODULE_CHAT, DrawableIds.tabChat, new KTChatRouter(contentManager));
		}
		addTab(MODULE_MESSAGE_BOX, DrawableIds.tabMessageBox, new MessageBoxController(contentManager));
		addTab(MODULE_PROFILE, DrawableIds.tabProfile, new ProfileEntryController(contentManager));
		tabGroup.layoutItems(context);

		windowContext = context;
		frameDialog = new FrameDialog(context, panel);
		// wrapContent adds the loading overlay the loading calls need.
		frameDialog.wrapContent(panel.getView());
		frameDialog.show();

		CommunityController.getInstance().setExpanded(true);
		CommunityController.flagReset = true;
		selectTab();
	}

	private static void addTab(int module, int iconRes, PageController router) {
		TabItem item = new TabItem(iconRes, router);
		item.setTag(module);
		tabGroup.addItem(item);
	}

	private static void selectTab() {
		int module = getLaunchIntent().getIntExtra("target-module", MODULE_HOT);
		if (tabGroup.findItemByTag(module) == null) {
			module = MODULE_HOT;
		}
		tabGroup.selectItemByTag(module);
	}

	/**
	 * Cancels the routers and destroys the content stack; the dialog itself is closed by the
	 * caller.
	 */
	private static void releaseWindow() {
		if (tabGroup != null) {
			tabGroup.clearItems();
			tabGroup = null;
		}
		if (contentManager != null) {
			contentManager.destroy(windowContext);
			contentManager = null;
		}
		frameDialog = null;
		windowContext = null;
	}

	/**
	 * The stack the tab roots are placed on. Pages that sit in a nested stack push here to cover
	 * the whole content area.
	 */
	public static ControllerStack getNavigationContentManager() {
		return contentManager;
	}

	/**
	 * Stores the intent as the pending one (its actions not yet handled) and opens the window on
	 * its "target-module".
	 */
	public static void sendIntent(Intent intent) {
		pendingIntent = intent;
		synchronized (handledActions) {
			handledActions.clear();
		}
		flush();
	}

	/**
	 * Opens the window on the message box.
	 */
	public static void sendMessageBox() {
		Intent intent = new Intent();
		intent.putExtra("action", "action-open-msgbox");
		intent.putExtra("target-module", MODULE_MESSAGE_BOX);
		sendIntent(intent);
	}

	/**
	 * The pending intent; an empty one when there is none, never null.
	 */
	public static Intent getLaunchIntent() {
		Intent intent = pendingIntent;
		return intent != null ? intent : new Intent();
	}

	public static boolean isActionHandled(String action) {
		synchronized (handledActions) {
			return handledActions.contains(action);
		}
	}

	/**
	 * Marks the pending intent's action as handled.
	 */
	public static void clearPending(String action) {
		synchronized (handledActions) {
			handledActions.add(action);
		}
	}
}
