package com.lanvotec.net;

public interface ResponseCallback {
    /**
     * fromCache tells whether data came from the cache rather than the network.
     */
    public void onResponse(KTNetRequest netRequest, KTNetResponse netResponse, Object data,
            boolean fromCache, Object requestTag, Object userInfo);
}
