/*
 * Forwards loadResponse to the NetConnector passed to the constructor; with a null connector every
 * lookup returns null, the same result NetCacheManager gives on a cache miss.
 */
package com.lanvotec.net;

class ConnectorProxy implements NetConnector, ResponseCallback {
    private NetConnector connector;

    public ConnectorProxy(NetConnector connector) {
        this.connector = connector;
    }

    @Override
    public KTNetResponse loadResponse(KTNetRequest request) {
        if (this.connector != null) {
            return this.connector.loadResponse(request);
        }

        return null;
    }

    @Override
    public void saveResponse(KTNetRequest request, KTNetResponse response,
                             Object model, boolean successed, Object successObj, Object failureError) {

    }
}
