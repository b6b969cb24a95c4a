/*
 * Builds and sends the forum's topic, reply, user-list and report requests. Every method creates a
 * KTNetRequest through NetRequestFactory for a path resolved by ServerConfig.buildUrl and adds its
 * parameters. Some methods also register the type a successful response is parsed into. Each
 * returns the id from NetRequestFactory.sendRequest, and the outcome reaches the listener later.
 * The read calls pass false as the factory's second argument, while the create, delete, like and
 * report calls pass true and set HTTP method 1.
 */
package com.elmetia.topic.api;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.core.ServerConfig;
import com.elmetia.forum.FeedItem;
import com.elmetia.forum.Paginator;
import com.elmetia.forum.Reply;
import com.elmetia.forum.TopicWithReply;
import com.elmetia.forum.User;
import com.elmetia.network.dispatch.NetRequestFactory;
import com.elmetia.paging.TopicReplyPagination;

import java.util.ArrayList;

public class TopicApi {

    /**
     * Numbers are sent as decimal strings. sortby and sorttype are fixed at 0 here, while
     * getReplyList and getUserList take them as arguments. The result is a Paginator built with
     * the name topics and FeedItem.
     */
    public static int getTopicList(int boardId, int pageindex, int pagesize, long time, KTNetRequestListener listener) {

        KTNetRequest req = NetRequestFactory.createRequest(ServerConfig.buildUrl("game/topic/list"), false, listener);
        req.addParameter("category", ("" + boardId));
        req.addParameter("pagesize", ("" + pagesize));
        req.addParameter("sorttype", "0");
        req.addParameter("sortby", "0");
        req.addParameter("pageindex", ("" + pageindex));
        req.addParameter("time", ("" + time));
        req.setSuccessObject(new Paginator("topics", FeedItem.class));

        return NetRequestFactory.sendRequest(req);
    }

    /**
     * Uses the same paging and result type as getTopicList, but with a keyword parameter and no
     * sort parameters; keywords is passed as given.
     */
    public static int searchTopics(int category, String keywords, int pageindex, int pagesize, long time, KTNetRequestListener listener) {

        KTNetRequest req = NetRequestFactory.createRequest(ServerConfig.buildUrl("game/topic/search"), false, listener);
        req.addParameter("category", ("" + category));
        req.addParameter("pageindex", String.valueOf(pageindex));
        req.addParameter("pagesize", String.valueOf(pagesize));
        req.addParameter("time", ("" + time));
        req.addParameter("keyword", keywords);

        req.setSuccessObject(new Paginator("topics", FeedItem.class));

        return NetRequestFactory.sendRequest(req);
    }

    /**
     * Replies come back through TopicReplyPagination rather than a plain Paginator, named replies
     * with Reply items; createReply registers the same type.
     */
    public static int getReplyList(long topic_id, int pageindex, int pagesize, int sortby, int sorttype, long time, KTNetRequestListener listener) {
        KTNetRequest req = NetRequestFactory.createRequest(ServerConfig.buildUrl("topic/reply/list"), false, listener);
        req.addParameter("topic_id", ("" + topic_id));
        req.addParameter("pageindex", String.valueOf(pageindex));
        req.addParameter("pagesize", String.valueOf(pagesize));
        req.addParameter("time", ("" + time));
        req.addParameter("sortby", String.valueOf(sortby));
        req.addParameter("sorttype", String.valueOf(sorttype));

        req.setSuccessObject(new TopicReplyPagination("replies", Reply.class));
        return NetRequestFactory.sendRequest(req);
    }


    /**
     * The caller chooses the sort order; getUserListDefault passes 0 for both sortby and sorttype.
     */
    public static int getUserList(int pageindex, int pagesize, int sortby, int sorttype, long time, KTNetRequestListener listener) {
        KTNetRequest req = NetRequestFactory.createRequest(ServerConfig.buildUrl("game/user/list"), false, listener);
        req.addParameter("pageindex", String.valueOf(pageindex));
        req.addParameter("pagesize", String.valueOf(pagesize));
        req.addParameter("sortby", String.valueOf(sortby));
        req.addParameter("sorttype", String.valueOf(sorttype));
        req.addParameter("time", ("" + time));
        req.setSuccessObject(new Paginator("users", User.class));
        return NetRequestFactory.sendRequest(req);
    }

    public static int getUserListDefault(int pageindex, int pagesize, long time, KTNetRequestListener listener) {
        return getUserList(pageindex, pagesize, 0, 0, time, listener);
    }

    /**
     * Takes no paging or time parameters and registers the same users Paginator as getUserList.
     */
    public static int getPopularUsers(KTNetRequestListener listener) {
        KTNetRequest req = NetRequestFactory.createRequest(ServerConfig.buildUrl("game/user/popularlist"), false, listener);
        req.setSuccessObject(new Paginator("users", User.class));
        return NetRequestFactory.sendRequest(req);
    }

    /**
     * Each image is attached as a file part named images0, images1 and so on, in list order; a
     * null list sends the topic with no files. category is passed as an int here rather than
     * converted to a string as in the read calls.
     */
    public static int createTopic(String content, int category, ArrayList<byte[]> formDataList, KTNetRequestListener listener) {
        KTNetRequest req = NetRequestFactory.createRequest(ServerConfig.buildUrl("game/topic/create"), true, listener);
        req.addParameter("category", category);
        req.addParameter("content", content);
        if (null != formDataList) {
            int len = formDataList.size();
            for (int i = 0; i < len; i++) {
                req.addFile("images" + i, formDataList.get(i));
            }
        }
        req.setHttpMethod(1);
        return NetRequestFactory.sendRequest(req);
    }

    /**
     * Shared by the two report methods, which differ only in the type code: 1 for topics and 3 for
     * replies. The id goes in type_id and the reason in rtype.
     */
    private static int sendReport(long topic_id, int topictype, String reason, KTNetRequestListener listener) {

        KTNetRequest req = NetRequestFactory.createRequest(ServerConfig.buildUrl("message/report/create"), true, listener);
        req.addParameter("type", topictype);
        req.addParameter("type_id", topic_id);
        req.addParameter("rtype", reason);
        req.setHttpMethod(1);
        return NetRequestFactory.sendRequest(req);
    }

    // report topic
    public static int reportTopic(long topic_id, String reason, KTNetRequestListener listener) {
        return sendReport(topic_id, 1, reason, listener);
    }

    // report reply
    public static int reportReply(long reply_id, String reason, KTNetRequestListener listener) {
        return sendReport(reply_id, 3, reason, listener);
    }


    /**
     * Sends both the owning topic id and the reply id as decimal strings, and registers no success
     * object.
     */
    public static int deleteReply(long topic_id, long reply_id, KTNetRequestListener listener) {
        KTNetRequest req = NetRequestFactory.createRequest(ServerConfig.buildUrl("topic/reply/delete"), true, listener);
        req.addParameter("topic_id", String.valueOf(topic_id));
        req.addParameter("reply_id", String.valueOf(reply_id));
        req.setHttpMethod(1);
        return NetRequestFactory.sendRequest(req);
    }

    /**
     * The argument order is reply id then topic id, the reverse of deleteReply. Both are longs, so
     * the compiler will not catch a swap.
     */
    public static int likeReply(long reply_id, long topic_id, KTNetRequestListener listener) {
        KTNetRequest req = NetRequestFactory.createRequest(ServerConfig.buildUrl("topic/reply/like"), true, listener);
        req.addParameter("reply_id", String.valueOf(reply_id));
        req.addParameter("topic_id", String.valueOf(topic_id));

        req.setHttpMethod(1);
        return NetRequestFactory.sendRequest(req);
    }

    // 获得用户的关注板块
    public static int getFollowedTopics(String user_id, int pageindex, int pagesize, int sortby, int sorttype, long time, KTNetRequestListener listener) {
        KTNetRequest req = NetRequestFactory.createRequest(ServerConfig.buildUrl("user/topicfollow/list"), false, listener);
        req.addParameter("user_id", user_id);
        req.addParameter("time", ("" + time));
        req.addParameter("pageindex", String.valueOf(pageindex));
        req.addParameter("pagesize", String.valueOf(pagesize));
        req.addParameter("sortby", String.valueOf(sortby));
        req.addParameter("sorttype", String.valueOf(sorttype));

        req.setSuccessObject(new Paginator("topics", TopicWithReply.class));
        return NetRequestFactory.sendRequest(req);
    }

    /**
     * Defaults both sort values to 0.
     */
    public static int getFollowedTopicsDefault(String user_id, int pageindex, int pagesize, long time, KTNetRequestListener listener) {
        return getFollowedTopics(user_id, pageindex, pagesize, 0, 0, time, listener);
    }

    /**
     * Here the topic id arrives as a String, while deleteTopic takes a long; both register a
     * topics Paginator of TopicWithReply.
     */
    public static int likeTopic(String topic_id, KTNetRequestListener listener) {
        KTNetRequest req = NetRequestFactory.createRequest(ServerConfig.buildUrl("game/topic/like"), true, listener);
        req.addParameter("topic_id", String.valueOf(topic_id));
        req.setHttpMethod(1);
        req.setSuccessObject(new Paginator("topics", TopicWithReply.class));
        return NetRequestFactory.sendRequest(req);
    }

    /**
     * Sends the id as a decimal string with method 1.
     */
    public static int deleteTopic(long topic_id, KTNetRequestListener listener) {
        KTNetRequest req = NetRequestFactory.createRequest(ServerConfig.buildUrl("game/topic/delete"), true, listener);
        req.addParameter("topic_id", String.valueOf(topic_id));
        req.setHttpMethod(1);
        req.setSuccessObject(new Paginator("topics", TopicWithReply.class));
        return NetRequestFactory.sendRequest(req);
    }

    /**
     * Images are attached as images0, images1 and so on, as in createTopic. topic_id is passed as
     * a long rather than as a string. The response parses as TopicReplyPagination, matching
     * getReplyList.
     */
    public static int createReply(String content, ArrayList<byte[]> images, long topic_id, KTNetRequestListener listener) {
        KTNetRequest req = NetRequestFactory.createRequest(ServerConfig.buildUrl("topic/reply/create"), true, listener);
        req.addParameter("content", content);
        req.addParameter("topic_id", topic_id);
        if (null != images) {
            int len = images.size();
            for (int i = 0; i < len; i++) {
                req.addFile("images" + i, images.get(i));
            }
        }
        req.setHttpMethod(1);
        req.setSuccessObject(new TopicReplyPagination("replies", Reply.class));
        return NetRequestFactory.sendRequest(req);
    }
}
