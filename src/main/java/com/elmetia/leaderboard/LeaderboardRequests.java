/*
 * Sends the leaderboard requests and score reports, turning each reply into a
 * KTLeaderboardPaginator for the caller's listener. The six load methods differ only in server
 * path and listener callback. Each hands its path to loadLeaderboard, which builds an
 * authenticated request with paging parameters and a fresh FriendLeaderboardPagination as its
 * success model. Each callback converts that model through toPaginator. The leaderboardId given to
 * a listener is the one the method was called with, captured by the anonymous listener, not read
 * from the reply. reportScore builds its own request, with no paging and no success model.
 */
package com.elmetia.leaderboard;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.core.ServerConfig;
import com.elmetia.forum.RankedUser;
import com.elmetia.network.dispatch.NetRequestFactory;
import com.elmetia.open.KTError;
import com.elmetia.open.KTLeaderboard;
import com.elmetia.open.KTLeaderboardPaginator;
import com.elmetia.paging.FriendLeaderboardPagination;

/**
 * The leaderboard calls behind KTLeaderboard and ElmeTiaAPIInternal. Every call needs a logged in
 * user: the reply marks the caller's own rank and score. The "last" boards are the previous
 * period's. The game board is the global board under its older name.
 */
public class LeaderboardRequests {

    public static void loadFriendsLeaderboard(final String leaderboardId, int pageIndex, int pageSize,
            final KTLeaderboard.OnGetFriendsLeaderboardListener listener) {
        // Passes auth true to createRequest, so with no logged-in user NetRequestFactory marks the
        // request failed. The listener then gets success false, a null paginator and the
        // unauthorized error.
        loadLeaderboard("leaderboard/friends/list", leaderboardId, pageIndex, pageSize, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                if (listener != null) {
                    listener.onGetFriendsLeaderboardResult(success, leaderboardId, toPaginator(success, successObj), (KTError) failureObj);
                }
            }
        });
    }

    public static void loadLastFriendsLeaderboard(final String leaderboardId, int pageIndex, int pageSize,
            final KTLeaderboard.OnGetFriendsLeaderboardListener listener) {
        // Same as loadFriendsLeaderboard except for the path.
        loadLeaderboard("leaderboard/friends/last", leaderboardId, pageIndex, pageSize, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                if (listener != null) {
                    listener.onGetFriendsLeaderboardResult(success, leaderboardId, toPaginator(success, successObj), (KTError) failureObj);
                }
            }
        });
    }

    public static void loadGlobalLeaderboard(final String leaderboardId, int pageIndex, int pageSize,
            final KTLeaderboard.OnGetLeaderboardListener listener) {
        loadLeaderboard("leaderboard/global/list", leaderboardId, pageIndex, pageSize, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                if (listener != null) {
                    // toPaginator gives null on failure, so listeners must check success before
                    // using the paginator.
                    listener.onGetLeaderboardResult(success, leaderboardId, toPaginator(success, successObj), (KTError) failureObj);
                }
            }
        });
    }

    public static void loadLastGlobalLeaderboard(final String leaderboardId, int pageIndex, int pageSize,
            final KTLeaderboard.OnGetLeaderboardListener listener) {
        loadLeaderboard("leaderboard/global/last", leaderboardId, pageIndex, pageSize, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                if (listener != null) {
                    listener.onGetLeaderboardResult(success, leaderboardId, toPaginator(success, successObj), (KTError) failureObj);
                }
            }
        });
    }

    public static void loadGameLeaderboard(final String leaderboardId, int pageIndex, int pageSize,
            final KTLeaderboard.OnGetGameLeaderboardListener listener) {
        // Uses the same path as loadGlobalLeaderboard, so both get the same data. Only the
        // listener callback differs.
        loadLeaderboard("leaderboard/global/list", leaderboardId, pageIndex, pageSize, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                if (listener != null) {
                    listener.onGetGameLeaderboardResult(success, leaderboardId, toPaginator(success, successObj), (KTError) failureObj);
                }
            }
        });
    }

    public static void loadLastGameLeaderboard(final String leaderboardId, int pageIndex, int pageSize,
            final KTLeaderboard.OnGetGameLeaderboardListener listener) {
        // Shares its path with loadLastGlobalLeaderboard and differs from it only in the listener
        // callback.
        loadLeaderboard("leaderboard/global/last", leaderboardId, pageIndex, pageSize, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                if (listener != null) {
                    listener.onGetGameLeaderboardResult(success, leaderboardId, toPaginator(success, successObj), (KTError) failureObj);
                }
            }
        });
    }

    public static void reportScore(final String leaderboardId, final long score,
            final KTLeaderboard.OnReportScoreListener listener) {
        // The callback ignores successObj and returns the leaderboardId and score this method was
        // called with, so the listener never sees a value from the server.
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("leaderboard/score/report"), true,
                new KTNetRequestListener() {
                    @Override
                    public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                        if (listener != null) {
                            listener.onReportScoreResult(success, leaderboardId, score, (KTError) failureObj);
                        }
                    }
                });
        request.addParameter("leaderboard_id", leaderboardId);
        // The score is added as a long, while loadLeaderboard turns its paging numbers into
        // strings before adding them.
        request.addParameter("score", score);
        request.setHttpMethod(1);
        // The tag that sendRequest returns is dropped here, so this request cannot be reached
        // through cancelRequests.
        NetRequestFactory.sendRequest(request);
    }

    /**
     * pageindex is the page wanted: 0 for the first, then the reply's next_cursor_str.
     */
    private static int loadLeaderboard(String path, String leaderboardId, int pageIndex, int pageSize,
            KTNetRequestListener listener) {
        // Returns sendRequest's tag, but every public caller in this class discards it.
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl(path), true, listener);
        request.addParameter("leaderboard_id", leaderboardId);
        request.addParameter("pageindex", String.valueOf(pageIndex));
        request.addParameter("pagesize", String.valueOf(pageSize));
        // A new pagination object is made for each request, because parseSuccessModel fills the
        // request's success object in place from the reply's data object.
        request.setSuccessObject(new FriendLeaderboardPagination("items", RankedUser.class));
        return NetRequestFactory.sendRequest(request);
    }

    private static KTLeaderboardPaginator toPaginator(boolean success, Object successObj) {
        // A failure, or a success with no model, gives the listener null. Otherwise the filled
        // pagination is converted.
        if (!success || successObj == null) {
            return null;
        }
        return ((FriendLeaderboardPagination) successObj).toLeaderboardPaginator();
    }
}
