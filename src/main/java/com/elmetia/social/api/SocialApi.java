/*
 * Sends one request to the social/friend/list endpoint with the user's id as user_id. A Paginator
 * reads the reply's users key into User objects, and the result goes to the listener.
 */
package com.elmetia.social.api;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.core.ServerConfig;
import com.elmetia.forum.Paginator;
import com.elmetia.forum.User;
import com.elmetia.network.dispatch.NetRequestFactory;

public class SocialApi {

    /**
     * The friends of the user userId, as a page of users.
     */
    public static int loadUserList(String userId, KTNetRequestListener listener) {
        KTNetRequest request = NetRequestFactory.createRequest(ServerConfig.buildUrl("social/friend/list"), false,
                listener);
        request.addParameter("user_id", userId);
        request.setSuccessObject(new Paginator("users", User.class));
        return NetRequestFactory.sendRequest(request);
    }
}
