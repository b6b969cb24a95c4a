/*
 * Each method builds one request with NetRequestFactory.createRequest on a ServerConfig.buildUrl
 * path, adds its parameters, and hands it to sendRequest; the result and error reach the listener
 * passed in. Lists are parsed by a forum Paginator naming the JSON key and item class, single
 * replies by setSuccessClass, and the activity feed by FriendsActionPagination. Calls that send
 * data (uploads, friend request actions, SNS and contact lookups, chat activation) set HTTP method
 * 1; the rest keep the request's default. Four calls (loadUsers, getFriendStatus, getGameList,
 * searchUsers) pass false to createRequest and name any users they need explicitly.
 */
package com.elmetia.addfriends.api;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.core.ServerConfig;
import com.elmetia.forum.ActivityModel;
import com.elmetia.forum.ChatRequestStatus;
import com.elmetia.forum.FriendRequest;
import com.elmetia.forum.GameInfo;
import com.elmetia.forum.NearbyUser;
import com.elmetia.forum.OperationResult;
import com.elmetia.forum.Paginator;
import com.elmetia.forum.PhoneContact;
import com.elmetia.forum.StatusModel;
import com.elmetia.forum.User;
import com.elmetia.network.dispatch.NetRequestFactory;
import com.elmetia.paging.FriendsActionPagination;

/**
 * Static wrappers for the friends calls: location, nearby users, friend requests, the friend list
 * and friend search. Each returns sendRequest's int tag. Calls that act for the logged in user
 * pass true to createRequest.
 */
public class NearbyApi {

    /**
     * Longitude goes before latitude here and in fetchNearbyUsers.
     */
    public static int uploadLocation(double longitude, double latitude, KTNetRequestListener listener) {
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("user/location/upload"), true,
                listener);
        request.addParameter("longitude", longitude);
        request.addParameter("latitude", latitude);
        request.setHttpMethod(1);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * count caps how many users come back; the reply is the "users" list parsed as NearbyUser, not
     * the User class of the other user lists.
     */
    public static int fetchNearbyUsers(double longitude, double latitude, int count, KTNetRequestListener listener) {
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("user/nearby/list"), true,
                listener);
        request.addParameter("longitude", longitude);
        request.addParameter("latitude", latitude);
        request.addParameter("count", count);
        request.setSuccessObject(new Paginator("users", NearbyUser.class));
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * Not tied to the logged in user and takes no location, only a count; the reply is a list of
     * User.
     */
    public static int loadUsers(int count, KTNetRequestListener listener) {
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("user/nearby/users"), false,
                listener);
        request.addParameter("count", count);
        request.setSuccessObject(new Paginator("users", User.class));
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * The friend-request poll: the number of requests received since lastQueryTime, and the
     * server time to ask from next.
     */
    public static int getFriendRequests(long lastQueryTime, KTNetRequestListener listener) {
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("user/friendrequest/state"), true,
                listener);
        // The time goes as a number, while queryFriendRequests sends it as text.
        request.addParameter("time", lastQueryTime);
        request.setSuccessClass(FriendRequest.class);
        return NetRequestFactory.sendRequest(request);
    }

    public static int queryFriendRequests(int pageindex, int pagesize, long time, KTNetRequestListener listener) {
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("user/friendrequest/list"), true,
                listener);
        // Paging values are turned into text here; for page 2 of 20 the request carries "2" and
        // "20".
        request.addParameter("pageindex", String.valueOf(pageindex));
        request.addParameter("pagesize", String.valueOf(pagesize));
        // "" + time gives the decimal text of the time, for example "0" when time is 0.
        request.addParameter("time", "" + time);
        // The requests are read from the "requests" key, unlike the "users" key of the user lists.
        request.setSuccessObject(new Paginator("requests", FriendRequest.class));
        return NetRequestFactory.sendRequest(request);
    }

    public static int acceptFriendRequest(String requestId, KTNetRequestListener listener) {
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("user/friendrequest/accept"), true,
                listener);
        request.addParameter("request_id", requestId);
        request.setHttpMethod(1);
        // Accepting parses its reply as a ChatRequestStatus; reject, below, sets no success class.
        request.setSuccessClass(ChatRequestStatus.class);
        return NetRequestFactory.sendRequest(request);
    }

    public static int rejectFriendRequest(String requestId, KTNetRequestListener listener) {
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("user/friendrequest/reject"), true,
                listener);
        request.addParameter("request_id", requestId);
        request.setHttpMethod(1);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * No parameters: only the logged in user identifies whose requests are cleared.
     */
    public static int clearFriendRequests(KTNetRequestListener listener) {
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("user/friendrequest/clear"), true,
                listener);
        request.setHttpMethod(1);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * Sends a friend request to each user id in the comma-separated list; the reply counts the
     * requests sent.
     */
    public static int addFriends(String userIds, KTNetRequestListener listener) {
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("user/friendrequest/send"), true,
                listener);
        // Two users go as one string, such as "u1,u2"; the reply is parsed as an OperationResult.
        request.addParameter("user_ids", userIds);
        request.setHttpMethod(1);
        request.setSuccessClass(OperationResult.class);
        return NetRequestFactory.sendRequest(request);
    }

    public static int deleteFriend(String userId, KTNetRequestListener listener) {
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("user/friend/delete"), true,
                listener);
        // Removes the friendship with this one user id for the logged in user.
        request.addParameter("user_id", userId);
        request.setHttpMethod(1);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * The logged in user's friends.
     */
    public static int requestFriends(KTNetRequestListener listener) {
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("user/friend/list"), true,
                listener);
        // No paging parameters are sent; the whole list comes back under "users".
        request.setSuccessObject(new Paginator("users", User.class));
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * Status 0: not friends, 1: friends, 2: a request from userId to targetUserId is pending.
     */
    public static int getFriendStatus(String userId, String targetUserId, KTNetRequestListener listener) {
        // Passes false to createRequest, so both users are named by id.
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("user/friend/status"), false,
                listener);
        request.addParameter("user_id", userId);
        request.addParameter("target_user_id", targetUserId);
        request.setSuccessClass(StatusModel.class);
        return NetRequestFactory.sendRequest(request);
    }

    public static int getGameList(String userId, KTNetRequestListener listener) {
        // Lists the games of the given user, read from the "games" key as GameInfo.
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("user/game/list"), false,
                listener);
        request.addParameter("user_id", userId);
        request.setSuccessObject(new Paginator("games", GameInfo.class));
        return NetRequestFactory.sendRequest(request);
    }

    public static int searchUsers(String keyword, String pageindex, String pagesize, String time,
            KTNetRequestListener listener) {
        // All four values are sent as the caller's strings, unchanged.
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("game/user/search"), false,
                listener);
        request.addParameter("keyword", keyword);
        request.addParameter("pageindex", pageindex);
        request.addParameter("pagesize", pagesize);
        request.addParameter("time", time);
        request.setSuccessObject(new Paginator("users", User.class));
        return NetRequestFactory.sendRequest(request);
    }

    public static int queryRecommendedFriends(int count, KTNetRequestListener listener) {
        // count limits how many recommended users are returned.
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("user/friend/recommend"), true,
                listener);
        request.addParameter("count", count);
        request.setSuccessObject(new Paginator("users", User.class));
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * snsUserIds is the comma-separated list of the player's friends on the SNS snsType; the reply
     * holds those of them who have an account here.
     */
    public static int querySnsFriends(String snsType, String snsUserIds, KTNetRequestListener listener) {
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("user/friend/by_sns"), true,
                listener);
        // The SNS type goes as "snstype"; it tells the server which network the ids belong to.
        request.addParameter("snstype", snsType);
        request.addParameter("sns_user_ids", snsUserIds);
        request.setHttpMethod(1);
        request.setSuccessObject(new Paginator("users", User.class));
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * contacts is a JSON array of {phone_regioncode, phone_number}; the reply lists the numbers
     * that belong to users.
     */
    public static int uploadContacts(String contacts, KTNetRequestListener listener) {
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("user/friend/by_contacts"), true,
                listener);
        request.addParameter("contacts", contacts);
        request.setHttpMethod(1);
        // The matched contacts are read from the "contacts" key as PhoneContact.
        request.setSuccessObject(new Paginator("contacts", PhoneContact.class));
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * The friends' activity feed, count entries from offset start.
     */
    public static int requestFriendActivities(int start, int count, KTNetRequestListener listener) {
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("user/friend/activities"), true,
                listener);
        request.addParameter("start", start);
        request.addParameter("count", count);
        // The feed is parsed by FriendsActionPagination rather than the forum Paginator.
        request.setSuccessObject(new FriendsActionPagination("activities", ActivityModel.class));
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * Takes no parameters and sets no success class, so only success or failure matters to the
     * caller.
     */
    public static int activateChatUser(KTNetRequestListener listener) {
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("user/chat/activate"), true,
                listener);
        request.setHttpMethod(1);
        return NetRequestFactory.sendRequest(request);
    }
}
