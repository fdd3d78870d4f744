package com.dalrelin.popularringtones17;

/**
 * One cached audio file of an {@link AudioCacheMap}.
 */
public class CacheItem {
    public enum CacheItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean downloaded;
    public CacheItemState status = CacheItemState.READY;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
