/*
 * Start requests are counted on the main thread in onStartCommand, which from API 26 also puts the
 * service in the foreground with a saving notification. Each request is then handled on the worker
 * thread: it saves the map, broadcasts the outcome and lowers the count. When the count reaches
 * zero the service leaves the foreground. The count and the foreground flag are guarded by the
 * service's own lock, and onDestroy cancels any save still running.
 */
package com.mivorio.dev625086.app601991;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Background service that saves the cache map AudioCacheService registered under a file name to
 * that file. It reports the outcome by local broadcast: SAVED, CANCELLED or ERROR, each carrying
 * the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * True after startForeground until stopForeground is called, so the service leaves the
     * foreground once even when several requests entered it.
     */
    private boolean foreground;
    /**
     * Start requests not yet handled by the worker thread, guarded by this service.
     */
    private int pending;
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";
    /**
     * Task for the save in progress, so onDestroy on the main thread can cancel it.
     */
    private volatile CacheTask task;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    private void broadcast(String result, final Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev625086.app601991.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // AudioCacheService starts this service with startForegroundService, so from API 26 it
        // shows a quiet saving notification on this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling makes the save on the worker thread stop early and delete its temporary file,
        // so the saved file keeps its old contents.
        CacheTask current = task;
        if (current != null) {
            current.cancel();
            task = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String fileName = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.FILENAME");
            AudioCacheMap cacheMap = AudioCacheService.getMap(fileName);
            // When AudioCacheService holds no map for this name, nothing is written and only ERROR
            // is broadcast.
            if (cacheMap == null) {
                broadcast("ERROR", intent);
            } else {
                CacheTask saveTask = new CacheTask();
                task = saveTask;
                try {
                    cacheMap.save(this, fileName, saveTask);
                    // A cancelled save returns without an exception, so the task's flag, checked
                    // after save returns, is what tells CANCELLED from SAVED.
                    broadcast(saveTask.isCancelled() ? "CANCELLED" : "SAVED", intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcast("ERROR", intent);
                } finally {
                    // Cleared so that a later onDestroy does not cancel a task whose save has
                    // already ended.
                    task = null;
                }
            }
        }
        // The count drops for every handled intent, including null ones and failures, matching the
        // increment in onStartCommand. For example, after two starts pending is 2; the first
        // request leaves 1 and the service stays in the foreground, and the second leaves 0 and
        // the notification is removed.
        synchronized (this) {
            if (--pending == 0 && foreground) {
                stopForeground(true);
                foreground = false;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            // The count rises before super queues the intent, so the worker cannot lower it for
            // this request first.
            pending++;
            // Every request on API 26 and up calls startForeground, which a service started with
            // startForegroundService must do.
            if (intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving)).setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false).build();
                foreground = true;
                startForeground(notificationId, notification);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
