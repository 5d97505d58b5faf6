package com.mivorio.dev625086.app601991;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads a saved cache map and registers it with AudioCacheService under
 * its file name. It reports the outcome by local broadcast: LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR, each carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Task for the load in progress, so onDestroy on the main thread can cancel it.
     */
    private volatile CacheTask task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    private void broadcast(String result, final Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev625086.app601991.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        CacheTask current = task;
        if (current != null) {
            current.cancel();
            task = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.FILENAME");
        if (fileName == null || fileName.length() == 0) {
            broadcast("ERROR", intent);
            return;
        }
        AudioCacheMap cacheMap = new AudioCacheMap();
        CacheTask loadTask = new CacheTask();
        task = loadTask;
        try {
            cacheMap.load(this, fileName, loadTask);
            if (loadTask.isCancelled()) {
                broadcast("CANCELLED", intent);
            } else {
                AudioCacheService.registerMap(fileName, cacheMap);
                broadcast("LOADED", intent);
            }
        } catch (FileNotFoundException e) {
            broadcast("FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", intent);
        } finally {
            task = null;
        }
    }
}
