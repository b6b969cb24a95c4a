/*
 * Holds the raw response bytes that NetCacheManager caches and serves back.
 */
package com.lanvotec.net;

public class KTNetResponse {
    private byte[] rawData;

    public byte[] getRawData() {
        return this.rawData;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }
}
