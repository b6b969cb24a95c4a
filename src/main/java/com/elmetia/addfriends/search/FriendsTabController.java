/*
 * Hosts a two-tab friends screen whose content area is a single controller stack. Tab 0 fills that
 * stack with a community users page. Tab 1 hands off to a FriendsRouteController built with the
 * navigation content manager as its main stack and this stack as its secondary one. Notifications
 * keep the screen current: a finished recommendation swaps in MyFriendsPage, while login, logout
 * and friend deletion rerun the route if tab 1 is selected. Message-status changes toggle the
 * friend request badge in the title bar.
 */
package com.elmetia.addfriends.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.util.DisplayUtil;
import com.elmetia.addfriends.FriendsSettings;
import com.elmetia.analytics.Analytics;
import com.elmetia.controller.BaseController;
import com.elmetia.core.DefaultFeatureFlags;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.MessageStatusManager;
import com.elmetia.core.page.EventTracker;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.forum.BaseInfo;
import com.elmetia.login.KTLoginManager;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.widget.ButtonTouchListener;
import com.elmetia.widget.ControllerStack;
import com.elmetia.widget.PullRefreshView;

import java.util.HashMap;
import java.util.Hashtable;

public class FriendsTabController extends BaseController implements
                                                         TitleBarFactory.TabSelectionListener {

    /**
     * Stack that backs the whole content area. createContentView returns its view, and both tab 0
     * and the recommend-complete notification replace its current page.
     */
    private ControllerStack recommendManager;

    private FriendsRouteController routeController;

    /**
     * Index of the last selected tab, read by handleNotification so that route reruns happen only
     * while tab 1 is showing.
     */
    private int selectedTab;

    public FriendsTabController(Context context, Intent intent,
                          HashMap<String, Object> paramObjects) {
        super(context, intent, paramObjects);

        NotificationCenter.addObserver(this, "com.elmetia.notification.friend.recommend.complete");

        recommendManager = new ControllerStack(context);
        this.addManager(recommendManager);

        routeController = new FriendsRouteController(EventTracker.getNavigationContentManager(), recommendManager);

        // Register for all of the notifications we are interested in.
        NotificationCenter.addObserver(this,
                "com.elmetia.notification.account.loginorregister.finish");
        NotificationCenter.addObserver(this, "elmetia.notification.account.logout");
        NotificationCenter.addObserver(this, "com.elmetia.notification.friend.delete");
        NotificationCenter.addObserver(this, "com.elmetia.newmsgstatus.changed");
    }

    @Override
    protected View createTitleBar(Context context) {
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();

        TextView tabTitle = (TextView) inflater.inflate(
                LayoutIds.tabTitle, null);
        tabTitle.setText(StringIds.friendsTitle);
        View rightView = null;
        // The right-hand view with the badge and add-friend button exists only when friendsEnabled
        // is set. The same flag picks the createTabBar overload below, so rightView is never
        // passed while null.
        if (DefaultFeatureFlags.friendsEnabled) {
            rightView = inflater.inflate(
                LayoutIds.friendsTitleBarRight, null);

            // Add friend notification
            View notiView = rightView.findViewById(ViewIds.friendRequestBadge);
            // The initial badge state comes from the message status flag for type 4; later changes
            // arrive through the newmsgstatus notification in handleNotification.
            notiView.setVisibility(MessageStatusManager.hasNewMessage(4)
                                           ? View.VISIBLE
                                           : View.GONE);
            // Add friend button
            final View addFriendBtn = rightView.findViewById(ViewIds.addFriendButton);
            addFriendBtn.setOnTouchListener(new ButtonTouchListener());
            addFriendBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    DisplayUtil.hideKeyboard(FriendsTabController.this.getView());

                    // Signed-out users are sent to the login page, and the search page is neither
                    // opened nor logged.
                    if (!KTLoginManager.isLoggedIn()) {
                        PageUtils.showLoginPage(FriendsTabController.this);
                        return;
                    }

                    Context context = FriendsTabController.this
                            .getContext();

                    Analytics.logEvent(FriendsTabController.this.getContext(), "elmetia_community_friend_click_add", null);
                    FriendSearchController page1 = new FriendSearchController(
                            context,
                             null
                             );

                    FriendsTabController.this.pushControllerInHorizontal(
                            context, page1);
                }
            });
        }

        // Starts on tab 1 when the friends tab is the configured default, otherwise on tab 0.
        int selectIndex = 0;
        if (FriendsSettings.isFriendsTabDefault()) {
            selectIndex = 1;
        }
        if (DefaultFeatureFlags.friendsEnabled) {
            return TitleBarFactory.createTabBar(context, this,
                selectIndex, tabTitle, rightView);
        } else {
            return TitleBarFactory.createTabBar(context, this,
                selectIndex, tabTitle);
        }
    }

    @Override
    protected void onViewCreated(Context context, View content) {
        super.onViewCreated(context, content);

    }

    private CommunityUsersPage inflateContentView(Context context) {

        CommunityUsersPage view = new CommunityUsersPage(ElmeTiaCore.getContext(), new Intent());
        return view;
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
    }

    @Override
    public void onDestroy(Context context) {
        // Drops the content stack, then cancels and drops the route controller before detaching
        // the title bar and add-friend listeners. The base teardown runs last.
        recommendManager = null;
        if (routeController != null) {
            routeController.cancel();
            routeController = null;
        }

        TitleBarFactory.clearClickListeners(this.getView());

        final View addFriendBtn = getView().findViewById(ViewIds.addFriendButton);
        if (addFriendBtn != null) {
            addFriendBtn.setOnClickListener(null);
        }

        super.onDestroy(context);
    }

    public void onClick(View view) {
    }

    @Override
    protected int getLayoutId() {
        // No layout resource is used; the content view comes from createContentView instead.
        return 0;
    }

    @Override
    protected View createContentView(Context context) {
        View contentView = recommendManager.getView();
        return contentView;
    }

    @Override
    protected int[] viewsHasClickEvent() {
        return null;
    }

    public void onTabSelected(int index, View customView) {
        // Returns once destroyed, since onDestroy has already nulled the stack and the route
        // controller.
        if (this.isDestroyed()) {
            return;
        }
        selectedTab = index;

        Context context = getContext();

        switch (index) {
            case 0:
                // Each selection of tab 0 builds a fresh CommunityUsersPage and replaces the
                // stack's current page with it.
                recommendManager.replace(context,
                        inflateContentView(context), null,
                        null);
                break;
            case 1:
                // Each selection of tab 1 calls startRoute again instead of reusing an earlier
                // result.
                routeController.startRoute();
                break;
        }
    }

    public void onTabDeselected(int index, View customView) {
    }

    public void onTabReselected(int index, View customView) {
    }

    @Override
    protected Hashtable<String, Object> getMoreGameConfig() {
        // Returns a config tagged friends only when cross promotion is on and module 2 is enabled;
        // in every other case it returns null.
        if (DefaultFeatureFlags.crossPromotionEnabled) {
            boolean friendsTabEnabled = BaseInfo
                    .isModuleEnabled(2);
            if (friendsTabEnabled) {
                Hashtable<String, Object> config = new Hashtable<String, Object>();
                config.put("analytics", "friends");
                return config;
            }
        }
        return null;
    }

    @Override
    protected void handleNotification(NotificationData noti) {
        super.handleNotification(noti);

        // Puts a new MyFriendsPage in the content stack in place of whatever page it held.
        if (noti.matchesName("com.elmetia.notification.friend.recommend.complete")) {
            MyFriendsPage controller = new MyFriendsPage(ElmeTiaCore.getContext(), new Intent(), null);
            recommendManager.replace(getContext(), controller, null, null);
        } else if (noti.matchesName("com.elmetia.notification.account.loginorregister.finish")
                || noti.matchesName("elmetia.notification.account.logout")
                || noti.matchesName("com.elmetia.notification.friend.delete")) {
            // Account and friend-list changes rerun the route only while tab 1 is selected; on tab
            // 0 they are ignored.
            if (selectedTab == 1) {
                routeController.startRoute();
            }
        } else if (noti.matchesName("com.elmetia.newmsgstatus.changed")
                && noti.arg1 == 4) {
            // Only status changes with arg1 equal to 4 reach here. An arg2 above zero shows the
            // badge, and zero or less hides it. A title bar built without the right view has no
            // badge, so the lookup returns null and nothing is updated.
            View newMsgView = getView().findViewById(ViewIds.friendRequestBadge);
            if (newMsgView != null) {
                newMsgView.setVisibility(noti.arg2 > 0 ? View.VISIBLE
                                                      : View.GONE);
            }
        }
    }

    @Override
    protected PullRefreshView getPullRefreshView() {
        // no pull-to-refresh
        return null;
    }
}
