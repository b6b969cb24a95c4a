package com.elmetia.open;

import com.elmetia.leaderboard.LeaderboardRequests;

/**
 * Static facade over LeaderboardRequests. Every query returns nothing and reports through its
 * listener.
 */
public class KTLeaderboard {
    private static final String TAG = "KTLeaderboar";

    /**
     * 获取好友排行榜数据
     *
     * @param leaderboardId 排行榜id
     * @param pageIndex 页码
     * @param pageSize 每页数据大小
     */
    public static void friendsLeaderboard(String leaderboardId, int pageIndex, int pageSize, OnGetFriendsLeaderboardListener listener) {
        LeaderboardRequests.loadFriendsLeaderboard(leaderboardId,pageIndex,pageSize,listener);
    }

    /**
     * 获取好友排行榜数据
     *
     * @param leaderboardId 排行榜id
     * @param pageIndex 页码
     * @param pageSize 每页数据大小
     */
    public static void lastFriendLeaderboard(String leaderboardId, int pageIndex, int pageSize, OnGetFriendsLeaderboardListener listener) {
        // Takes the same parameters and listener type as friendsLeaderboard, but is routed to
        // loadLastFriendsLeaderboard.
        LeaderboardRequests.loadLastFriendsLeaderboard(leaderboardId,pageIndex,pageSize,listener);
    }

    /**
     * 获取全球排行榜数据
     *
     * @param leaderboardId 排行榜id
     * @param pageIndex 页码
     * @param pageSize 每页数据大小
     */
    public static void globalLeaderboard(String leaderboardId, int pageIndex, int pageSize, OnGetLeaderboardListener listener) {
        LeaderboardRequests.loadGlobalLeaderboard(leaderboardId,pageIndex,pageSize,listener);
    }

    /**
     * 获取全球排行榜数据
     *
     * @param leaderboardId 排行榜id
     * @param pageIndex 页码
     * @param pageSize 每页数据大小
     */
    public static void lastGlobalLeaderboard(String leaderboardId, int pageIndex, int pageSize, OnGetLeaderboardListener listener) {
        // Takes the same parameters and listener type as globalLeaderboard, but is routed to
        // loadLastGlobalLeaderboard.
        LeaderboardRequests.loadLastGlobalLeaderboard(leaderboardId,pageIndex,pageSize,listener);
    }


    /**
     * 游戏排行榜
     *
     * @param leaderboardId 排行榜id
     * @param pageIndex 页码
     * @param pageSize 该页用户数
     * @param listener 回调
     */
    @Deprecated
    public static void gameLeaderboard(String leaderboardId, int pageIndex, int pageSize, OnGetGameLeaderboardListener listener) {
        // Deprecated. It uses its own listener type, separate from the friends and global queries.
        LeaderboardRequests.loadGameLeaderboard(leaderboardId,pageIndex,pageSize,listener);
    }

    /**
     * 提交分数
     *
     * @param score 提交分数
     * @param leaderboardId 排行榜id
     */
    public static void reportScore(long score, String leaderboardId, OnReportScoreListener listener) {
        // The delegate takes leaderboardId before score, the reverse of this method's parameter
        // order, so keep the two matched when editing either signature.
        LeaderboardRequests.reportScore(leaderboardId,score,listener);
    }


    /**
     * 好友排行榜监听
     */
    public interface OnGetFriendsLeaderboardListener {
        void onGetFriendsLeaderboardResult(boolean successful, String id,  KTLeaderboardPaginator friendsResult, KTError error);
    }

    /**
     * 获取全球排行榜数据回调
     */
    public interface OnGetLeaderboardListener {
        void onGetLeaderboardResult(boolean successful, String id, KTLeaderboardPaginator leaderboardPaginator, KTError error);
    }

    /**
     * 游戏排行榜回调
     */
    public interface OnGetGameLeaderboardListener {
        void onGetGameLeaderboardResult(boolean successful, String leaderboardId, KTLeaderboardPaginator gameLeaderboardPaginator, KTError error);
    }

    /**
     * 提交分数监听
     */
    public interface OnReportScoreListener {
        void onReportScoreResult(boolean successful, String leaderBoardId, long score, KTError error);
    }

}
