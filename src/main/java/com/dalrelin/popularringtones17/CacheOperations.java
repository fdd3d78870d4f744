package com.dalrelin.popularringtones17;

import android.app.PendingIntent;

import com.dalrelin.popularringtones17.CacheItem.CacheItemState;

/**
 * What a client bound to {@link AudioCacheService} can do with the audio cache.
 */
public interface CacheOperations {
    boolean download(String key);

    boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCached(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isDownloaded(String key);

    String getCacheDirectory();

    String getFilePath(String key);

    String getFileName(String key);

    void setItemStatus(String key, CacheItemState status);

    void setItemProgress(String key, int progress);

    void setItemProgressStatus(String key, int progress, CacheItemState status);

    void setItemFlag(String key, boolean value);
}
