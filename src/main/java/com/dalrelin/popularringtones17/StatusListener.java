package com.dalrelin.popularringtones17;

import com.dalrelin.popularringtones17.CacheItem.CacheItemState;

/**
 * Told of each status that an {@link AudioCacheMap} sets on an item.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItemState status);
}
