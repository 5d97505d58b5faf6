package com.mivorio.dev625086.app601991;

/**
 * One entry of the cache index: the state of a track's download or playback, the name of its file
 * in the cache directory and whether that file is completely downloaded.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, STREAMING, PLAYING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public boolean downloaded;
    int size;
    int progress;
    String tempPath;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
