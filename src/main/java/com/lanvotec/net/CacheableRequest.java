/*
 * Holds the cache settings that NetCacheManager reads. enableCache turns caching on with a
 * lifetime in milliseconds that is added to the current time, forceUpdate makes the cache lookup
 * miss, and bit 1 of flags limits saving to successful responses.
 */
package com.lanvotec.net;

public class CacheableRequest extends KTNetRequest {
    private boolean cacheEnabled;
    private long cacheAliveTime;
    private boolean forceUpdate;

    /**
     * Once enabled, caching stays on, because no method here sets cacheEnabled back to false.
     */
    public void enableCache(long cacheAliveTime) {
        this.cacheEnabled = true;
        this.cacheAliveTime = cacheAliveTime;
    }

    public boolean isCacheEnabled() {
        return this.cacheEnabled;
    }

    public long getCacheAliveTime() {
        return this.cacheAliveTime;
    }

    public boolean isForceUpdate() {
        return this.forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    private int flags;

    public int getFlags() {
        return this.flags;
    }

    private boolean updateInBackground;

    public boolean isUpdateInBackground() {
        return this.updateInBackground;
    }

    public void setUpdateInBackground(boolean updateInBackground) {
        this.updateInBackground = updateInBackground;
    }

}
