/*
 * Marks one entry of an audio cache map as downloaded and writes the map back to its file, running
 * each request on the IntentService worker thread. onHandleIntent reads the filename, key and path
 * extras, loads the map, sets the entry's path, completion and DOWNLOADED state, saves it, and
 * then sends a local SAVED, CANCELLED or ERROR broadcast carrying the request's extras. The
 * volatile task field holds the CacheTask of the load or save in progress, so onStartCommand (on a
 * CANCEL action) and onDestroy can cancel it from the main thread. On Android O and later,
 * onStartCommand puts the service in the foreground with a low-importance notification on the
 * channel created in onCreate; the foreground flag records this so it is dropped after each
 * request or on destroy.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * True only between startForeground in onStartCommand and the next stopForeground, so
     * stopForeground is called only when a notification was shown.
     */
    private boolean foreground;
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";
    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread to cancel the running load or save.
     */
    private volatile CacheTask task;

    /**
     * An IntentService must always have a constructor that calls the super constructor. The
     * string supplied to the super constructor is used to give a name to the IntentService's
     * background thread.
     */
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies every extra of the original request so receivers can tell which request was
     * cancelled; a null request gives a broadcast with no extras.
     */
    private void broadcastCancelled(final Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev625086.app601991.AudioCacheUpdater.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(final Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev625086.app601991.AudioCacheUpdater.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The channel is created here because onCreate runs before the first onStartCommand, so it
        // exists when the foreground notification is posted on that channel.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {

            int importance = NotificationManager.IMPORTANCE_LOW;
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);

            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            // The save notification is hidden on the lock screen and gets no badge, light or
            // vibration.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);

        }
    }

    @Override
    public void onDestroy() {
        // Cancels a load or save that is still running so the worker stops early once the service
        // is being destroyed.
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that started
     * the service. When this method returns, IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Gets data from the incoming Intent
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev625086.app601991.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.AUDIO_CACHE_FILENAME");
                // Filename, key and path must each be non-null and non-empty; if any is missing,
                // only an ERROR broadcast is sent.
                if (filename != null && filename.length() > 0) {
                    String key = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.KEY");
                    if (key != null && key.length() > 0) {
                        String path = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.PATH");
                        if (path != null && path.length() > 0) {
                            AudioCacheMap cacheMap = new AudioCacheMap();
                            boolean okay = true;
                            boolean cancelled = false;
                            // The task is published before loading so a CANCEL handled in
                            // onStartCommand can reach this load.
                            CacheTask loadTask = new CacheTask();
                            task = loadTask;
                            try {
                                cacheMap.load(this, filename, loadTask);
                                if (loadTask.isCancelled()) {
                                    cancelled = true;
                                    okay = false;
                                }
                                task = null;
                            } catch (FileNotFoundException e) {
                                // If the file does not exist all is good
                            } catch (IOException e) {
                                e.printStackTrace();
                                okay = false;
                                task = null;
                            }
                            // The entry is updated and saved only when the load finished or the
                            // file did not exist, and it was not cancelled.
                            if (okay && !cancelled) {
                                cacheMap.setPath(key, path);
                                cacheMap.setComplete(key, true);
                                cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
                                if (filename != null && filename.length() > 0) {
                                    CacheTask saveTask = new CacheTask();
                                    task = saveTask;
                                    try {
                                        cacheMap.save(this, filename, saveTask);
                                        // A save cancelled midway is reported as CANCELLED, not as
                                        // an error.
                                        if (saveTask.isCancelled()) {
                                            cancelled = true;
                                            okay = false;
                                        } else {
                                            task = null;
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        okay = false;
                                    }
                                }
                                if (cancelled) {
                                    broadcastCancelled(intent);
                                } else if (okay) {
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction("com.mivorio.dev625086.app601991.AudioCacheUpdater.broadcast.SAVED");
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) {
                                        broadcastIntent.putExtras(intent.getExtras());
                                    }
                                    broadcastManager.sendBroadcast(broadcastIntent);
                                } else {
                                    broadcastError(intent);
                                }
                            } else if (cancelled) {
                                broadcastCancelled(intent);
                            } else {
                                broadcastError(intent);
                            }
                        } else {
                            broadcastError(intent);
                        }
                    } else {
                        broadcastError(intent);
                    }
                } else {
                    broadcastError(intent);
                }
            } else if ("com.mivorio.dev625086.app601991.AudioCacheUpdater.action.CANCEL".equals(action)) {
            }
        }
        // The notification is removed after every request, so each later start shows it again.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On O and later, every non-null start, including a CANCEL, shows the saving
                // notification before the action is checked.
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId).setContentTitle(getString(R.string.audio_notification_saving)).setContentText("").setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(R.drawable.ic_save_white_24dp).setShowWhen(false).build();
                foreground = true;
                startForeground(notificationId, notification);
            }
            String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent runs queued intents
            // one at a time, so a CANCEL queued behind the running save would arrive only after
            // that save finished.
            if (action != null && action.equals("com.mivorio.dev625086.app601991.AudioCacheUpdater.action.CANCEL")) {
                CacheTask current = task;
                if (current != null) {
                    current.cancel();
                }
                stopForeground(true);
                foreground = false;
                // stopSelf leads to onDestroy, which cancels any task still set.
                stopSelf();
            }
        }
        // The super call queues the intent for onHandleIntent; a CANCEL reaching it there only
        // drops the foreground state.
        return super.onStartCommand(intent, flags, startId);
    }
}
