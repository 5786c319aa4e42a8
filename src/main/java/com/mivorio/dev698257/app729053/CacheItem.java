package com.mivorio.dev698257.app729053;

/**
 * One entry of the download cache: its state, and whether it has expired.
 */
public final class CacheItem {
    public enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public final CacheItemState state;
    /**
     * AudioCacheMap fills this from an entry's kept flag.
     */
    public final boolean expired;

    public CacheItem(CacheItemState state, boolean expired) {
        this.state = state;
        this.expired = expired;
    }

    public static CacheItem empty() {
        return new CacheItem(CacheItemState.NONE, false);
    }
}
