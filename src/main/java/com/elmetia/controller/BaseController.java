/*
 * Base screen controller for a controller stack. It builds the root view from an optional title
 * bar and the content, and may wrap the result in a FrameLayout that carries a cross-promotion
 * button. It wires click, touch and pull-refresh listeners after the view is created, and
 * onDestroy unbinds them in the same way. Notifications that arrive while paused are queued and
 * replayed on resume. Network request tags are recorded so they can be cancelled, and pushes are
 * refused when the top of the stack already holds a controller of the same class.
 */
package com.elmetia.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.util.DisplayUtil;
import com.lanvotec.util.KTLog;
import com.elmetia.analytics.Analytics;
import com.elmetia.callback.CancelCallback;
import com.elmetia.core.CommunityController;
import com.elmetia.core.DefaultFeatureFlags;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.EventTracker;
import com.elmetia.network.dispatch.NetRequestFactory;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.widget.ButtonTouchListener;
import com.elmetia.widget.ControllerStack;
import com.elmetia.widget.LifeCycleController;
import com.elmetia.widget.PullRefreshView;
import com.elmetia.widget.PullRefreshView.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

/**
 * 包括导航器、事件监听器等公共部分
 * */
public abstract class BaseController extends LifeCycleController implements Handler.Callback, OnClickListener, OnRefreshListener, Observer {

	/**
	 * Because this is true, canPushController refuses any controller whose class equals that of
	 * the controller on top of the stack.
	 */
	public static final boolean DISABLE_PUSH_SAME_CONTROLLER_CONTINUOUSLY = true;
	protected boolean useTitleBar;
	private ControllerStack navigationManager;
	/**
	 * Filled by addRequestTag and trimmed from the end by cancelLastRequest. onDestroy cancels
	 * every tag left in it, and all three touch it under this object's monitor.
	 */
	private ArrayList<Integer>requestTags;
	/**
	 * Set by showLoading and showCancelLoading, so hideLoading only hides a global loading
	 * indicator that this controller showed itself.
	 */
	private boolean loading;
	/**
	 * Created on first use and locked on itself when changed. onDestroy clears it and sets it to
	 * null.
	 */
	protected ArrayList<NotificationData>pendingNotifications;
	/**
	 * Names of notifications that are handled at once even while the controller is paused, instead
	 * of being queued.
	 */
	protected ArrayList<String>ignoredNotificationNames;
	/**
	 * Created on first use by getHandler.
	 */
	private Handler handler;
	/**
	 * inflateContentView and addMoreGameButton cast this context to Activity, so a non-Activity
	 * context makes them throw ClassCastException.
	 */
	private Context context;
	private Intent intent;
	public BaseController(Context context) {
		super(context);
		this.context = context;
	}
	
	public BaseController(Context context, Intent intent, HashMap<String, Object> paramObjects) {
		super(context);
		this.context = context;
		// Returned by getIntent; it stays null when the Context-only constructors are used.
		this.intent = intent;
	}
	
	public BaseController(Context context, Intent intent) {
		this(context, intent, null);
	}
	
	public Intent getIntent() {
		return this.intent;
	}

    /**
     * This is the only constructor that sets useTitleBar; the others leave it false.
     */
    public BaseController(Context context, boolean useTitleBar) {
        this(context);
        this.useTitleBar = useTitleBar;
    }

	/**
	 * A nonzero layout id is inflated; returning 0 makes inflateContentView fall back to
	 * createContentView.
	 */
	protected abstract int getLayoutId();
	protected View createContentView(Context context) {
		return null;
	}
	
	@Override
	protected View createView(Context context) {
		View v = null;
		View titlebar = createTitleBar(context);
		// With a title bar, the root is a vertical LinearLayout holding the title bar first and
		// the content second; refreshTitleBar relies on that order.
		if (titlebar != null) {
			// id of the title bar
			titlebar.setId(1000);
			LinearLayout container = new LinearLayout(context);
			LayoutParams containerLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			container.setLayoutParams(containerLP);
			container.setOrientation(LinearLayout.VERTICAL);
			container.addView(titlebar);
			container.addView(inflateContentView(context));
			v = container;
		} else {
			v = inflateContentView(context);
		}
        // The FrameLayout wrapper lets addMoreGameButton add its button as a later child drawn
        // over the content. In that case the LinearLayout or content view becomes child 0.
        if (DefaultFeatureFlags.crossPromotionEnabled && getMoreGameConfig() != null) {
            FrameLayout frame = new FrameLayout(context);
            LayoutParams params = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            frame.setLayoutParams(params);
            frame.addView(v);
            v = frame;
        }
		// id of the root view
		v.setId(2000);
		return v;
	}

	private View inflateContentView(Context context) {
		int viewId = getLayoutId();
		if (viewId != 0) {
			// The layout is inflated with a null parent, so layout_ attributes on the XML root are
			// not applied.
			return ((Activity) context).getLayoutInflater().inflate(viewId, null);
		} else {
			return createContentView(context);
		}
	}

	protected View createTitleBar(Context context) {
		return null;
	}

    /**
     * Does nothing when no title bar exists. If createTitleBar now returns null, the old bar is
     * removed and later calls find nothing.
     */
    protected void refreshTitleBar() {
        View titlebar = getView().findViewById(1000);
        if (titlebar != null) {
            ViewGroup vg = (ViewGroup) getView();
            // When the cross-promotion wrapper is present, the title bar's LinearLayout is the
            // frame's first child, so the bar is replaced there at index 0.
            if (vg instanceof FrameLayout) {
                vg = (ViewGroup) vg.getChildAt(0);
            }
            vg.removeView(titlebar);
            View newTitlebar = createTitleBar(getContext());
            if (newTitlebar != null) {
                newTitlebar.setId(1000);
                vg.addView(newTitlebar, 0);
            }
        }
    }

	protected View getTitleBar() {
		return (View) getView().findViewById(1000);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		hideSoftInput();
		// Skipped when the layout holds no view with the pull-refresh id.
		PullRefreshView pullView = getPullRefreshView(); 
		if (null != pullView) {
			pullView.setOnRefreshListener(this);
		}
		
		bindClickListeners(view);

        if (DefaultFeatureFlags.crossPromotionEnabled) {
            addMoreGameButton(view);
        }

        // Skinning runs last, after the click listeners and the optional more-game button are in
        // place.
        applySkin(context, view, getSkin());
	}

    protected void addMoreGameButton(View view) {
        if (DefaultFeatureFlags.crossPromotionEnabled) {
            Hashtable<String, Object> moreGameConfig = getMoreGameConfig();
            if (moreGameConfig != null) {
                // The view must be a ViewGroup; the button is added as its last child.
                ViewGroup parentView = (ViewGroup) view;
                View mgButton = ((Activity) getContext()).getLayoutInflater().inflate(LayoutIds.moreGameButton, parentView, false);
                // id of the more game button
                mgButton.setId(3000);
                parentView.addView(mgButton);
                mgButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Context context = BaseController.this.getContext();
                        Analytics.logEvent(context, "elmetia_community_more_game_click", null);
                        com.elmetia.topiclist.TopicListController controller = new com.elmetia.topiclist.TopicListController(context, null);
                        // This push passes through canPushController, so the click does nothing
                        // when a TopicListController is already on top.
                        pushControllerInVertical(context, controller);
                    }
                });
                mgButton.setOnTouchListener(new ButtonTouchListener());
            }
        }
    }

    protected Hashtable<String, Object> getMoreGameConfig() {
        return null;
    }

	@Override
	public void onResume(Context context) {
		super.onResume(context);
		// Records a user action and posts the action notification before the queued notifications
		// are replayed.
		CommunityController.addUserActionFlag(1);
		NotificationCenter.postNotification("com.elmetia.user.action");
		dispatchPendingNotifications();
	}

	@Override
	public void onPause(Context context) {
		hideSoftInput();
		super.onPause(context);
	}

	protected abstract int[] viewsHasClickEvent();
	
	/**
	 * Ids not found in the view are skipped. Each found view gets this controller as its click
	 * listener and its own ButtonTouchListener.
	 */
	private void bindClickListeners(View contentView) {
		int[] btns = viewsHasClickEvent();
		if (btns != null) {
			final int len = btns.length;
			for (int i=0; i<len; ++i) {
				View v = (View)contentView.findViewById(btns[i]);
				if (null != v) {
				    v.setOnClickListener(this);
					v.setOnTouchListener(new ButtonTouchListener());
				}
			}
		}
	}

	/**
	 * If this controller is on top of the stack it is popped with the given animations; otherwise
	 * it is removed from inside the stack. Nothing happens when getManager returns null.
	 */
	public void close(Context context, Animation in, Animation out) {
		ControllerStack manager = getManager();
		if (manager != null) {
			if (manager.peek() == this) {
				manager.pop(context, in, out);
			} else {
				manager.remove(context, this);
			}
		}
	}
	
	/**
	 * This and backInVertical both pass null animations, so they behave the same.
	 */
	public void backInHorizontal(Context context) {
		Animation in = null;
		Animation out = null;
		close(context, in, out);
	}
	
	public void backInVertical(Context context) {
		Animation in = null;
		Animation out = null;
		close(context, in, out);
	}

	/**
	 * A null controller gives false. For example, with a TopicListController on top, pushing
	 * another TopicListController returns false and the push is dropped silently, while a
	 * different class returns true.
	 */
	private boolean canPushController(LifeCycleController controller) {
		if (controller != null) {
			if (DISABLE_PUSH_SAME_CONTROLLER_CONTINUOUSLY) {
				ControllerStack manager = getNavigationManager();
				if (manager != null) {
					Object controller1 = manager.peek();
					if (controller1 != null) {
						if (controller1.getClass() == controller.getClass()) {
							return false;
						}
					}
				}
			}
			return true;
		}
		return false;
	}

	public void pushControllerInHorizontal(final Context context, LifeCycleController controller) {
		if (!canPushController(controller)) {
			return ;
		}
		Animation in = null;
		Animation out = null;
		getNavigationManager().push(context, controller, in, out);
	}
	
	public void pushControllerInVertical(final Context context, LifeCycleController controller) {
		if (!canPushController(controller)) {
			return ;
		}
		Animation in = null;
		Animation out = null;
		getNavigationManager().push(context, controller, in, out);
	}

	/**
	 * Same as the directional pushes, but it uses the stored context and no animations.
	 */
	public void pushController(LifeCycleController controller) {
		if (!canPushController(controller)) {
			return ;
		}
		getNavigationManager().push(getContext(), controller, null, null);
	}
	
	/**
	 * Clears listeners only on the three known title-bar child ids; other views inside the bar
	 * keep theirs.
	 */
	private void unbindTitleBarListeners() {
		View titlebar = (View)getTitleBar();
		if (titlebar != null) {
			View v = titlebar.findViewById(ViewIds.titleBarLeftView);
			if (v != null) {
				v.setOnTouchListener(null);
				v.setOnClickListener(null);
			}
			v = titlebar.findViewById(ViewIds.titleBarMiddleView);
			if (v != null) {
				v.setOnTouchListener(null);
				v.setOnClickListener(null);
			}
			v = titlebar.findViewById(ViewIds.titleBarRightView);
			if (v != null) {
				v.setOnTouchListener(null);	
				v.setOnClickListener(null);
			}
		}
	}
	
	@Override
	public void onDestroy(Context context) {
		// Removing the observer first stops new notifications while teardown runs.
		NotificationCenter.removeObserver(this);
		hideLoading();
		hideSoftInput();
		PullRefreshView pullView = getPullRefreshView(); 
		if (null != pullView) {
			pullView.setOnRefreshListener(null);
		}
		// Mirrors bindClickListeners so the same views drop both the click and the touch
		// listeners.
		int[] btns = viewsHasClickEvent();
		if (btns != null) {
			final int len = btns.length;
			for (int i=0; i<len; ++i) {
				View v = (View)getView().findViewById(btns[i]);
				if (null != v) {
				    v.setOnClickListener(null);
					v.setOnTouchListener(null);
				}
				
			}	
		}
		unbindTitleBarListeners();

        if (DefaultFeatureFlags.crossPromotionEnabled) {
            Hashtable<String, Object> moreGameConfig = getMoreGameConfig();
            if (moreGameConfig != null) {
                View v = getView().findViewById(3000);
                if (v != null) {
                    v.setOnClickListener(null);
                }
            }
        }

		// Each listed AdapterView has its ItemAdapter cleared before the adapter is detached; ids
		// not found in the view are skipped.
		int[] ids = adapterViewIds();
        if (ids != null) {
            final int totalLen = ids.length;
            for (int i=0; i<totalLen; ++i) {
                AdapterView adapterView = (AdapterView)getView().findViewById(ids[i]);
                if (adapterView != null) {
                    ItemAdapter adapter = ItemAdapter.fromAdapterView(adapterView);
                    if (adapter != null) {
                        adapter.clear();
                    }
                    adapterView.setAdapter(null);
                }
            }
        }
		
		if (pendingNotifications != null) {
			synchronized (pendingNotifications) {
				pendingNotifications.clear();
			}
			pendingNotifications = null;
		}
		if (requestTags != null) {
			// Uses the same monitor as addRequestTag and cancelLastRequest. Tags are cancelled but
			// stay in the list.
			synchronized (this) {
				for (int tag: requestTags) {
					NetRequestFactory.cancelRequests(tag);
					if (KTLog.isLogOn()) {
						KTLog.v(this.getClass().getSimpleName(), "KTNet-CancelFromController(tag=" + tag + ",thread=" + Thread.currentThread().getName() + ")");
					}
				}
			}
		}
		// The superclass is destroyed last, after every binding above is released.
		super.onDestroy(context);
	}

	
	@Override
	public void onBackPressed(Context context) {
		super.onBackPressed(context);
		// Back press closes this controller with null animations after the superclass has handled
		// it.
		backInHorizontal(context);
	}

	protected Context getContext() {
		return context;
	}
	
	/**
	 * Skinning hook called from onViewCreated with getSkin's value; the default does nothing with
	 * a skin of 0.
	 */
	protected void applySkin(Context context, View rootView, int skin) {
		
	}
	
	protected int getSkin() {
		return 0;
	}
	public void showLoading() {
		loading = true;
		EventTracker.showGlobalLoading();
	}

	/**
	 * Safe to call repeatedly; onDestroy calls it whether or not loading was shown.
	 */
	public void hideLoading() {
		if (loading) {
			EventTracker.hideGlobalLoading();
			loading = false;
		}
	}

	public void showCancelLoading() {
		loading = true;
		// Cancelling the dialog cancels only the most recently added request tag.
		EventTracker.showCancelLoading(new CancelCallback() {

			@Override
			public void onCancel() {
				cancelLastRequest();
			}
		});
	}
	
	protected Handler  getHandler() {
		
		if (handler == null) {
			// The handler is bound to the main looper with this as its callback, so messages reach
			// handleMessage on the main thread whatever thread first calls getHandler.
			handler = new Handler(Looper.getMainLooper(), this);
		}
		return handler;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	@Override
	public void onRefresh() {
	}
	protected PullRefreshView getPullRefreshView() {
		// Returns null when the layout has no view with that id; callers check for it.
		return (PullRefreshView)getView().findViewById(ViewIds.pullRefreshView);
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// Updates after destroy, and data that is not NotificationData, are ignored.
		if (isDestroyed()) return ;
		
		if (data != null && data instanceof NotificationData) {
			NotificationData notification = (NotificationData) data;
			// When paused, a notification is queued unless its name is ignored. When not paused,
			// or when the name is ignored, it is handled now, and onAllNotificationHandled follows
			// only if the queue is absent or empty.
			boolean pending = isPaused();
			if (pending && ignoredNotificationNames != null) {
				synchronized (ignoredNotificationNames) {
					pending = !ignoredNotificationNames.contains(notification.name);
				}
			}
			if (pending) {
				if (pendingNotifications == null) {
					pendingNotifications = new ArrayList<NotificationData>();
				}
				synchronized (pendingNotifications) {
					pendingNotifications.add(notification);
				}
			} else {
				handleNotification(notification);
				if (pendingNotifications == null || pendingNotifications.isEmpty()) {
					onAllNotificationHandled();
				}
			}
		}
	}
	
	/**
	 * Null or empty names are ignored, and a name already in the list is not added again.
	 */
	protected synchronized void addIgnoredNotification(String notificationName) {
		if (!TextUtils.isEmpty(notificationName)) {
			if (ignoredNotificationNames == null) {
				ignoredNotificationNames = new ArrayList<String>();
			}
			if (!ignoredNotificationNames.contains(notificationName)) {
				ignoredNotificationNames.add(notificationName);
			}
		}
	}
	
	protected void handleNotification(NotificationData notification) {
		//NOTE: do nothing
	}
	
	/**
	 * Iterates over a copy and stops if the controller is destroyed mid-loop. The list is cleared
	 * only while still alive, and onAllNotificationHandled runs whenever the list exists, even if
	 * it was empty.
	 */
	private synchronized void dispatchPendingNotifications() {
		if (pendingNotifications != null) {
			synchronized (pendingNotifications) {
				for (NotificationData notification: new ArrayList<NotificationData>(pendingNotifications)) {
					if (isDestroyed()) break;
					handleNotification(notification);
				}
				if (!isDestroyed()) {
					pendingNotifications.clear();
				}
				onAllNotificationHandled();
			}
		}
	}
	
	protected void onAllNotificationHandled() {
	}
	
	public void setNavigationContentManager(ControllerStack manager) {
		navigationManager = manager;
	}
	
	/**
	 * A manager given through setNavigationContentManager takes priority; otherwise getManager is
	 * used.
	 */
	private ControllerStack getNavigationManager() {
		if (navigationManager != null) {
			return navigationManager;
		}
		return getManager();
	}
	
	protected synchronized void addRequestTag(int tag) {
		if (requestTags == null) {
			requestTags = new ArrayList<Integer>();
		}
		requestTags.add(tag);
	}
	
	/**
	 * Works last-in, first-out. With tags 5 then 9 recorded, 9 is removed and cancelled and 5
	 * remains. Does nothing when no tags exist.
	 */
	protected synchronized void cancelLastRequest() {
		if (requestTags != null && requestTags.size() > 0) {
			int removedTag = requestTags.remove(requestTags.size()-1);
			NetRequestFactory.cancelRequests(removedTag);
			if (KTLog.isLogOn()) {
				KTLog.v(this.getClass().getSimpleName(), "KTNet-CancelFromController(tag=" + removedTag + ",thread=" + Thread.currentThread().getName() + ")");
			}
		}
	}
	
	public void hideSoftInput() {
		DisplayUtil.hideKeyboard(getView());
	}

	/**
	 * Ids of AdapterViews whose ItemAdapter onDestroy clears and detaches; null skips that step.
	 */
	public int[] adapterViewIds() {
		return null;
	}

    public void backToController(LifeCycleController controller) {
        // A null target is ignored; otherwise the navigation stack pops back to the given
        // controller.
        if (controller != null) {
            ControllerStack manager = getNavigationManager();
            manager.popTo(getContext(), controller);
        }
    }

}
