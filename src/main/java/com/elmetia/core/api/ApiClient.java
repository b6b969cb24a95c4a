/*
 * Static wrappers, one per server endpoint, that build, configure and send a network request. Each
 * builds its request with NetRequestFactory.createRequest from a path resolved by
 * ServerConfig.buildUrl, a boolean flag and the caller's listener, then adds parameters. Some also
 * set HTTP method code 1 and a success class or success object for the response. Each returns the
 * int from NetRequestFactory.sendRequest, and results reach the caller only through the listener.
 * Only queryMessages, deleteMessage, emptyMessageBox and requestReward pass true as the flag;
 * every other call passes false.
 */
package com.elmetia.core.api;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.core.ServerConfig;
import com.elmetia.forum.GameInfo;
import com.elmetia.forum.LinkContent;
import com.elmetia.forum.Notification;
import com.elmetia.forum.Paginator;
import com.elmetia.forum.GameRewardStatus;
import com.elmetia.forum.TopicStatistics;
import com.elmetia.forum.UserProfile;
import com.elmetia.paging.GameInformPagination;
import com.elmetia.paging.GameRewardsPagination;
import com.elmetia.paging.TopicDetail;
import com.elmetia.network.dispatch.NetRequestFactory;
import com.elmetia.open.KTRewardItem;

public class ApiClient {

    /**
     * The only request here that carries the "skip-ktenabled-check" extra, set to true. It has no
     * parameters and no success class.
     */
    public static int getBaseInfo(KTNetRequestListener listener) {
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("game/general/baseinfo"), false, listener);
        request.putExtra("skip-ktenabled-check", true);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * Sends time as a long, and the response is read as TopicStatistics.
     */
    public static int queryMessages(long time, KTNetRequestListener listener) {
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("query/state/messages"), true, listener);
        request.addParameter("time", time);
        request.setSuccessClass(TopicStatistics.class);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * The endpoint path carries a version suffix, so changing it points the call at a different
     * server route. The response is read as TopicDetail.
     */
    public static int getMainPageContent(KTNetRequestListener listener) {
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("game/mainpage/content_v_1_3_4"), false,
                listener);

        request.setSuccessClass(TopicDetail.class);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * The success object is a Paginator built with the field name "games" and GameInfo.class.
     */
    public static int getStoreContent(KTNetRequestListener listener) {
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("game/store/content"),
                false,
                listener);

        request.setSuccessObject(new Paginator("games", GameInfo.class));
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * Uses method code 1 and reads the response as GameRewardStatus.
     */
    public static int getSharedContent(KTNetRequestListener listener) {
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("game/share/shared"),
                false,
                listener);
        request.setHttpMethod(1);
        request.setSuccessClass(GameRewardStatus.class);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * No success class or object is set, so only the listener's raw callbacks carry the outcome.
     */
    public static int requestPromotion(String messageId, KTNetRequestListener listener) {
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("game/message/promotion"),
                false,
                listener);
        request.addParameter("msg_id", messageId);
        request.setHttpMethod(1);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * Both ints are turned into strings with + "", so for example 42 and 20 are sent as "42" and
     * "20". The response goes into a GameInformPagination over "contents" with Notification items.
     */
    public static int getMessageList(int last_msg_id, int pagesize, KTNetRequestListener listener) {
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("game/msgbox/list"), false,
                listener);
        request.addParameter("last_msg_id", last_msg_id + "");
        request.addParameter("pagesize", pagesize + "");
        request.setSuccessObject(new GameInformPagination("contents", Notification.class));
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * last_msg_id is already a String, so + "" only matters for null, which is sent as the text
     * "null".
     */
    public static int getLatestMessages(String last_msg_id, KTNetRequestListener listener) {
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("game/msgbox/latest"), false,
                listener);
        request.addParameter("last_msg_id", last_msg_id + "");
        request.setSuccessObject(new GameInformPagination("contents", Notification.class));
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * Uses the true flag and method code 1, with the message id passed through unchanged.
     */
    public static int deleteMessage(String msgId, KTNetRequestListener listener) {
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("game/msgbox/delete"), true,
                listener);
        request.addParameter("msg_id", msgId);
        request.setHttpMethod(1);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * Takes no parameters; like deleteMessage it uses the true flag and method code 1.
     */
    public static int emptyMessageBox(KTNetRequestListener listener) {
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("game/msgbox/empty"), true,
                listener);
        request.setHttpMethod(1);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * Uses the true flag. The response is read as a GameRewardsPagination over "contents" with
     * KTRewardItem entries.
     */
    public static int requestReward(String msg_id, KTNetRequestListener listener) {
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("game/rewards/request"), true,
                listener);
        request.addParameter("msg_id", msg_id);
        request.setHttpMethod(1);
        request.setSuccessObject(new GameRewardsPagination("contents", KTRewardItem.class));
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * msg_ids goes in as one string, so the caller builds any multi-id format. The success object
     * is the same kind as in requestReward, but the flag here is false.
     */
    public static int readMessages(String msg_ids, KTNetRequestListener listener) {
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("game/msgbox/read"), false,
                listener);
        request.addParameter("msg_ids", msg_ids);
        request.setHttpMethod(1);
        request.setSuccessObject(new GameRewardsPagination("contents", KTRewardItem.class));
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * Sends method code 1 with no parameters and no success class.
     */
    public static int uploadStartup(KTNetRequestListener listener) {
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("game/startup/upload"), false,
                listener);
        request.setHttpMethod(1);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * open_udid gets + "", so null becomes "null", while msg_id is passed as is. The response is
     * read as LinkContent.
     */
    public static int requestDeeplink(String msg_id, String open_udid, KTNetRequestListener listener) {
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("game/deeplink/request"), false,
                listener);
        request.addParameter("msg_id", msg_id);
        request.addParameter("open_udid", open_udid + "");
        request.setHttpMethod(1);
        request.setSuccessClass(LinkContent.class);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * count is added as an int, not turned into a string as in getMessageList. Users come back
     * through a Paginator over "users".
     */
    public static int getRandomUsers(int count, KTNetRequestListener listener) {
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("game/user/randomlist"), false,
                listener);
        request.addParameter("count", count);
        request.setSuccessObject(new Paginator("users", UserProfile.class));
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * Sends the id string with method code 1 and sets no success class.
     */
    public static int validateMessages(String msg_ids, KTNetRequestListener listener) {
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("game/msgbox/validate"), false,
                listener);
        request.addParameter("msg_ids", msg_ids);
        request.setHttpMethod(1);
        return NetRequestFactory.sendRequest(request);
    }
}
