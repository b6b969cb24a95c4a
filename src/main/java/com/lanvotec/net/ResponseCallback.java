package com.lanvotec.net;

public interface ResponseCallback {
    /**
     * data is the parsed MIME data; success tells which of successObj / failureError is set.
     */
    public void saveResponse(KTNetRequest netRequest, KTNetResponse netResponse, Object data,
            boolean success, Object successObj, Object failureError);
}
