/*
 * Logs request events through KTLog when logging is on. traceDetail writes the action, the request
 * tag, the current thread name, the URL and an optional extra message; trace does the same without
 * the message. Null requests are ignored.
 */
package com.lanvotec.net;

import com.lanvotec.util.KTLog;

public class RequestTracer {
    public final static void traceDetail(KTNetRequest netRequest, String action, String action_msg) {
        if (KTLog.isLogOn()) {
            if (netRequest != null) {
                String msg = "KTNet- " + action + "(tag=" + netRequest.getTag() + ",thread="
                        + Thread.currentThread().getName() + ")" + netRequest.mURL;
                if (action_msg != null) {
                    msg += " " + action_msg;
                }
                KTLog.d("KTNetUtils", msg);
            }
        }
    }

    final static void trace(KTNetRequest netRequest, String action) {
        traceDetail(netRequest, action, null);
    }
}
