package com.lanvotec.net;

/**
 * Called on the main thread, at most once per request, and never after cancel().
 */
public interface KTNetRequestListener {
    /**
     * 接收请求执行结果.
     * @param req 执行的请求对象.
     * @param success true表示成功.
     * @param successObj 成功时有效.
     * @param failureError 请求未成功执行时有效.
     */
    void onNetRequestComplete(KTNetRequest req, boolean success, Object successObj, Object failureError);
}
