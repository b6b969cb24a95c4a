/*
 * Creates requests to the game's server, sends them with shared parameters and a signature, and
 * parses every reply into a model or a KTError. createRequest sets the URL, the listener, the auth
 * flag and the shared replyParser. sendRequest then tags the request, checks login and the enabled
 * flag, appends the common parameters, and hands the request to a dispatcher created on first use.
 * A failure found before sending is stored as a request extra. The dispatcher's handler answers
 * such a request with an empty response, and replyParser reports the stored error, so the listener
 * is still called through the normal path.
 */
package com.elmetia.network.dispatch;

import com.lanvotec.net.KTNetDefaultDispatcher;
import com.lanvotec.net.KTNetJSONParser;
import com.lanvotec.net.KTNetModelParser;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.net.KTNetResponse;
import com.lanvotec.net.NetConnector;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.util.HashUtils;
import com.lanvotec.util.SysUtils;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.forum.BaseInfo;
import com.elmetia.forum.JSONModel;
import com.elmetia.forum.User;
import com.elmetia.login.KTLoginManager;
import com.elmetia.open.KTError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Builds and sends every request to the game's server through one shared dispatcher.
 *
 * Each request carries app_key, device_id, timestamp (seconds), user_token (auth requests) and
 * sign = HashUtils.hash(appSecret + "k1=v1&k2=v2..."), the other parameters sorted by name.
 * The reply is {"code":0,"message":"...","data":{...}}: code 0 is success and data is the model's
 * JSON; any other code is a failure given to the listener as KTError(code, message).
 */
public class NetRequestFactory {

    /**
     * EXTRA_AUTH holds createRequest's auth flag. EXTRA_ERROR holds a KTError found before
     * sending, and both the handler and replyParser check it.
     */
    private static final String EXTRA_AUTH = "NetRequestFactory.auth";
    private static final String EXTRA_ERROR = "NetRequestFactory.error";

    /**
     * Tags start at 1. getAndIncrement gives each send its own tag even across threads, so
     * cancelRequests reaches only the intended request.
     */
    private static final AtomicInteger nextTag = new AtomicInteger(1);

    private static KTNetDefaultDispatcher dispatcher;

    /**
     * Generated on the first send and kept for the rest of the process.
     */
    private static String deviceId;

    /**
     * Synchronized so that concurrent first calls build a single dispatcher and register its
     * handler once.
     */
    private static synchronized KTNetDefaultDispatcher getDispatcher() {
        if (dispatcher == null) {
            dispatcher = new KTNetDefaultDispatcher();
            // A request that already failed here is answered without going to the network.
            dispatcher.addRequestHandler(new NetConnector() {
                @Override
                public KTNetResponse loadResponse(KTNetRequest request) {
                    // A preset error gets an empty response straight away. Returning null gives no
                    // response from this handler for normal requests.
                    if (request.getObjectExtra(EXTRA_ERROR, null) != null) {
                        return new KTNetResponse();
                    }
                    return null;
                }
            });
        }
        return dispatcher;
    }

    public static KTNetRequest createRequest(String url, boolean auth, KTNetRequestListener listener) {
        KTNetRequest request = new KTNetRequest();
        request.setURL(url);
        request.addListener(listener);
        request.putExtra(EXTRA_AUTH, auth);
        request.setMIMEDataParser(KTNetJSONParser.getInstance());
        request.setModelParser(replyParser);
        return request;
    }

    /**
     * Adds the common parameters and sends the request; returns the tag that cancelRequests takes.
     */
    public static int sendRequest(KTNetRequest request) {
        // The tag is set before the checks, so a request that is marked failed still returns a
        // usable tag.
        int tag = nextTag.getAndIncrement();
        request.setTag(tag);

        if (request.getBooleanExtra(EXTRA_AUTH, false)) {
            User user = KTLoginManager.getLoginUser();
            // A missing login does not stop the send. The request is only marked failed, so it
            // still goes through the dispatcher and the listener gets the unauthorized error.
            if (user == null) {
                request.putExtra(EXTRA_ERROR, KTLoginManager.createUnauthorizedError());
            } else {
                request.addParameter("user_token", user.userToken);
            }
        }
        // Setting the boolean extra "skip-ktenabled-check" lets a request go out while BaseInfo
        // reports disabled. This error is stored under the same key as the login error, after it.
        if (!request.getBooleanExtra("skip-ktenabled-check", false) && !BaseInfo.isEnabled()) {
            request.putExtra(EXTRA_ERROR, new KTError(11104, "ElmeTia is not enabled"));
        }

        request.addParameter("app_key", ElmeTiaCore.getAppKey());
        if (deviceId == null) {
            deviceId = SysUtils.generateDeviceId(ElmeTiaCore.getContext());
        }
        request.addParameter("device_id", deviceId);
        // Seconds, not milliseconds: 12345678 ms becomes 12345.
        request.addParameter("timestamp", System.currentTimeMillis() / 1000);
        // The sign is added last because it must cover every parameter added before it.
        request.addParameter("sign", sign(request));

        getDispatcher().dispatchRequest(request);
        return tag;
    }

    public static void cancelRequests(int tag) {
        getDispatcher().cancelTasksByTag(tag);
    }

    private static String sign(KTNetRequest request) {
        ArrayList<String> names = new ArrayList<String>(request.getParameterNames());
        // The sign is left out of its own input.
        names.remove("sign");
        Collections.sort(names);
        StringBuilder buf = new StringBuilder();
        for (String name : names) {
            if (buf.length() > 0) {
                buf.append('&');
            }
            // For parameters {b=2, a=1} this builds "a=1&b=2". It is hashed as appSecret +
            // "a=1&b=2", with no separator between the two.
            buf.append(name).append('=').append(request.getParameter(name));
        }
        return HashUtils.hash(ElmeTiaCore.getAppSecret() + buf.toString());
    }

    private static final KTNetModelParser replyParser = new KTNetModelParser() {
        @Override
        public boolean checkSuccess(KTNetRequest request, KTNetResponse response, Object data) {
            // A preset error forces failure whatever the response holds.
            if (request.getObjectExtra(EXTRA_ERROR, null) != null) {
                return false;
            }
            // A missing code reads as -1, so it fails, and data that is not JSON fails as well.
            return data instanceof JSONObject && ((JSONObject) data).optInt("code", -1) == 0;
        }

        @Override
        public Object parseSuccessModel(KTNetRequest request, KTNetResponse response, Object data) {
            // A reply without a data object is treated as {}, so the model is still filled.
            JSONObject json = ((JSONObject) data).optJSONObject("data");
            if (json == null) {
                json = new JSONObject();
            }
            Object model = request.getSuccessObject();
            // A preset success object takes precedence. Otherwise a new instance of the success
            // class is made, and if reflection fails the error is rethrown unchecked.
            if (model == null && request.getSuccessClass() != null) {
                try {
                    model = request.getSuccessClass().newInstance();
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            // With no model configured, the listener receives the data JSON itself.
            if (model == null) {
                return json;
            }
            ((JSONModel) model).fromJSON(json, json.toString());
            return model;
        }

        @Override
        public Object parseFailureModel(KTNetRequest request, KTNetResponse response, Object data) {
            Object preset = request.getObjectExtra(EXTRA_ERROR, null);
            if (preset != null) {
                return preset;
            }
            // Data that is not JSON, such as an empty body, becomes error 11102.
            if (!(data instanceof JSONObject)) {
                return new KTError(11102, "No readable reply from the server");
            }
            JSONObject json = (JSONObject) data;
            // A missing code also becomes 11102. A missing message becomes the empty string from
            // optString.
            KTError error = new KTError(json.optInt("code", 11102), json.optString("message"));
            // These two codes post the token-expired notification, and the error is still returned
            // to the listener.
            if (error.code == 150101 || error.code == 150104) {
                NotificationCenter.postNotification(new NotificationData("com.elmetia.notification.usertoken.expired"));
            }
            return error;
        }
    };
}
