/*
 * Hosts the community screen as a tab bar over a ControllerStack. Selecting tab 0 puts a new
 * TopicListController for the current category on the stack. Selecting tab 1, which exists only
 * when friendsEnabled is set, starts the FriendsEntryController route. Reselecting tab 0 opens
 * CategoryMenu, and a picked category is stored, forwarded to the page on top of the stack and
 * shown as the tab title. Account and friend notifications restart the friend route while tab 1 is
 * selected.
 */
package com.elmetia.community.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.util.DisplayUtil;
import com.lanvotec.util.KTLog;
import com.elmetia.addfriends.search.FriendsEntryController;
import com.elmetia.analytics.Analytics;
import com.elmetia.controller.BaseController;
import com.elmetia.core.DefaultFeatureFlags;
import com.elmetia.core.page.EventTracker;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.forum.BaseInfo;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.CategoryMenu;
import com.elmetia.widget.ControllerStack;
import com.elmetia.widget.PullRefreshView;

import java.util.HashMap;
import java.util.Hashtable;

public class TopicMainController extends BaseController implements TitleBarFactory.TabSelectionListener {
    /**
     * Last index passed to onTabSelected. handleNotification restarts the friend route only when
     * it is 1.
     */
    private int selectedTab;
    /**
     * Stack whose view is the content area. It is registered with addManager and set to null on
     * destroy.
     */
    private ControllerStack tabManager;
    /**
     * Routes into the friend pages through the navigation content manager and the same stack.
     */
    private FriendsEntryController friendRoute;
    /**
     * Category picked from CategoryMenu, starting at 0. Each new TopicListController receives it.
     */
    private int categoryId;

    public TopicMainController(Context context, Intent intent, HashMap<String, Object> payload) {
        super(context, intent, payload);
        tabManager = new ControllerStack(context);
        friendRoute = new FriendsEntryController(EventTracker.getNavigationContentManager(), tabManager);
        addManager(tabManager);

        NotificationCenter.addObserver(this, "com.elmetia.notification.account.loginorregister.finish");
        NotificationCenter.addObserver(this, "elmetia.notification.account.logout");
        NotificationCenter.addObserver(this, "com.elmetia.notification.friend.delete");
    }

    @Override
    protected View createTitleBar(Context context) {
        View view = ((Activity)context).getLayoutInflater().inflate(LayoutIds.topicCategoryTab, null);
        // A friend tab is added after the category tab only when friendsEnabled is set, so index 1
        // exists only then.
        if (DefaultFeatureFlags.friendsEnabled) {
            TextView friendButton = (TextView)((Activity)context).getLayoutInflater().inflate(LayoutIds.tabTextView, null);
            friendButton.setText(StringIds.friendActivityTab);
            return TitleBarFactory.createTabBar(context, this, 0, view, friendButton);
        } else {
            return TitleBarFactory.createTabBar(context, this, 0, view);
        }
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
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
        // Cancels the friend route before the base teardown, and clears title bar click listeners
        // so that tab callbacks stop.
        tabManager = null;
        if (friendRoute != null) {
            friendRoute.cancel();
            friendRoute = null;
        }
        TitleBarFactory.clearClickListeners(getView());
        super.onDestroy(context);
    }


    /**
     * Builds a new list page each time tab 0 is selected, passing the stored category under
     * "category_id", which the TopicListController constructor copies into its static categoryId.
     */
    private TopicListController inflateContentView(Context context) {
        Intent intent = new Intent();
        intent.putExtra("category_id", categoryId);

        TopicListController page = new TopicListController(context, intent, null);
        return page;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected View createContentView(Context context) {
        // The stack was created in the constructor, so its view exists before the content view is
        // built.
        return tabManager.getView();
    }

    @Override
    protected int[] viewsHasClickEvent() {
        return null;
    }

    /************************************* TabSelection **********************************************/
    @Override
    public void onTabSelected(int index, View tabView) {
        if (isDestroyed()) {
            return;
        }
        DisplayUtil.hideKeyboard(getView());
        selectedTab = index;
        KTLog.v("KTTopicMainController", "onTabSelected,index=" + index);
        Context context = getContext();
        switch (index) {
            case 0: // 社区动态
                ImageView iv = (ImageView) tabView.findViewById(ViewIds.tabIcon);
                iv.setImageResource(DrawableIds.categoryArrowSelected);
                // Replaces the top of the stack, so the page from any earlier tab-0 selection is
                // discarded.
                tabManager.replace(context, inflateContentView(context), null, null);
                break;
            case 1: // 好友动态
                Analytics.trackEvent(getContext(), "elmetia_community_topic_click_friend_active_detail");
                // Starts the friend route on each selection of tab 1.
                friendRoute.startRoute();
                break;
        }
    }

    @Override
    public void onTabReselected(int index, final View tabView) {
        if (isDestroyed()) {
            return;
        }
        KTLog.v("KTTopicMainController", "onTabClick,index=" + index);
        switch (index) {
            case 0: // 社区动态
                ImageView iv = (ImageView) tabView.findViewById(ViewIds.tabIcon);
                iv.setImageResource(DrawableIds.categoryArrowOpened);
                // Opens the menu anchored on the tab bar with the current category. The arrow icon
                // shows the opened state until the tab is deselected.
                CategoryMenu.showCategoryMenu((Activity) getContext(), (View) tabView.getParent(), false, true, categoryId, new CategoryMenu.CategoryListener() {

                    @Override
                    public void onCategorySelected(int id, String name) {
                        // Stored so later tab-0 selections build pages for this category. The page
                        // on top of the stack, put there by selecting tab 0, reloads only if the
                        // id changed.
                        categoryId = id;
                        ((TopicListController) tabManager.peek()).onCategorySelected(id, name);
                        TextView tv = (TextView) tabView.findViewById(ViewIds.tabTitle);
                        tv.setText(name);
                    }
                });
                break;
        }
    }

    @Override
    public void onTabDeselected(int index, View tabView) {
        if (isDestroyed()) {
            return;
        }
        switch (index) {
            case 0: // 社区动态
                ImageView iv = (ImageView) tabView.findViewById(ViewIds.tabIcon);
                // Resets the arrow to its normal icon when leaving tab 0.
                iv.setImageResource(DrawableIds.categoryArrowNormal);
                iv.setVisibility(View.VISIBLE);
                break;
        }
    }

    /********************************** More Game *******************************************/
    @Override
    protected Hashtable<String, Object> getMoreGameConfig() {
        // A config with the "discussion" analytics key is returned only when crossPromotionEnabled
        // is set and BaseInfo.isModuleEnabled(1) is true; otherwise null.
        if (DefaultFeatureFlags.crossPromotionEnabled && BaseInfo.isModuleEnabled(1)) {
            Hashtable<String, Object> config = new Hashtable<String, Object>();
            config.put("analytics", "discussion");
            return config;
        }
        return null;
    }
    /********************************** Notification *******************************************/
    @Override
    protected void handleNotification(NotificationData notification) {
        super.handleNotification(notification);
        if (notification.matchesName("com.elmetia.notification.account.loginorregister.finish")
                || notification.matchesName("com.elmetia.notification.friend.delete")
                || notification.matchesName("elmetia.notification.account.logout")) {
            // Login, logout and friend deletion restart the friend route only while its tab is
            // showing.
            if (selectedTab == 1) {
                friendRoute.startRoute();
            }
        }
    }

    @Override
    protected PullRefreshView getPullRefreshView() {
        // Returns null, so this container supplies no pull-refresh view of its own.
        return null;
    }
}
