package com.mivorio.dev625086.app601991;

import android.app.PendingIntent;

/**
 * What the cache service offers: the cache index of downloaded tracks, keyed by track URI, and
 * the downloads that fill it.
 */
public interface CacheController {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    void select(String key);

    boolean download(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent);

    void setSize(String fromUri, int size);

    void setState(String fromUri, CacheItem.CacheState cacheState);

    void setComplete(String fromUri, boolean complete);

    void setProgress(String fromUri, int progress, CacheItem.CacheState cacheState);

    void loadForMerge(String fileName);

    void cancelDownload(String fromUri);

    boolean deleteCache(String fromUri);

    String getCacheDirectory();

    CacheItem getItem(String key);

    boolean isCached(String fileName);

    String getDownloadPath(String fileName);

    boolean contains(String fileName);

    String getFilePath(String fromUri);
}
