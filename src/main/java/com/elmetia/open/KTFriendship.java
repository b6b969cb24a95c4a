/*
 * Public static friendship API: showing the friend-requests view, sending requests and loading the
 * friend list are each forwarded to FriendshipViews or FriendshipRequests, and results come back
 * through the two listener interfaces.
 */
package com.elmetia.open;

import com.elmetia.friendship.FriendshipRequests;
import com.elmetia.friendship.FriendshipViews;

import java.util.ArrayList;

public class KTFriendship {
    private static final String TAG = "KTFriendship";

    /**
     * 显示好友请求界面
     */
    public static void showFriendRequestsView() {
        FriendshipViews.showFriendRequests();
    }

    /**
     * 向KTPlay服务器发送好友请求
     *
     * @param totalCount 用户个数
     * @param userIds 用户id列表
     */
    public static void sendFriendRequests(int totalCount, ArrayList<String> userIds, OnAddFriendsListener listener) {
        // Only the id list and listener go to FriendshipRequests.
        FriendshipRequests.sendFriendRequests(userIds, listener);
    }

    /**
     * 好友列表
     */
    public static void friendList(OnGetFriendsListener listener) {
        FriendshipRequests.loadFriendList(listener);
    }

    /**
     * 添加好友回调
     */
    public interface OnAddFriendsListener {
        void onAddFriendResult(boolean successful,int totalCount, KTError error);
    }

    /**
     * 获取好友回调
     */
    public interface OnGetFriendsListener {
        /**
         * The friends arrive as a list plus a separate count.
         */
        void onGetFriendsResult(boolean successful, ArrayList<KTUser> userArray,int totalUser,KTError error);
    }
}
