/*
 * Contract for sending a KTNetRequest and returning its KTNetResponse.
 */
package com.lanvotec.net;

public interface NetConnector {
    public KTNetResponse loadResponse(KTNetRequest netRequest);
}
