/*
 * Keeps an in-memory map of cached audio items keyed by source URI, hands the slow work to the
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services through
 * intents, and follows their progress through four inner receivers that onCreate registers on the
 * local broadcast manager and onDestroy unregisters. The field currentFile names the cache file
 * that the active map belongs to, while savingFile and loadingFile stop a second save or load of
 * the same name from starting. A save is due while lastChanged is later than lastSaved. The
 * pendingFiles set and the activeDownloads count decide when the foreground download notification
 * is removed, and a static registry lets maps be looked up by file name. Results are re-sent to
 * the rest of the app as AudioCache.broadcast.* actions.
 */
package com.mivorio.dev625086.app601991;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheController methods at the end mostly forward to the field cache and return an empty
 * default once onDestroy has set that field to null.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Handles FileDownloader broadcasts. An event is acted on when its URI is in the active map,
     * or when the broadcast names currentFile as its cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.AUDIO_CACHE_FILENAME");
            // This local shadows the field of the same name, so the field is reached through
            // AudioCacheService.this. For example, an extra of "a.cache" with currentFile
            // "a.cache" gives true, and a missing extra gives false.
            boolean currentFile = ((cacheFileName != null) && cacheFileName.equals(AudioCacheService.this.currentFile));

            if ("com.mivorio.dev625086.app601991.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.FROM_URI");
                // A null or empty URI, or a URI unrelated to the active cache, is dropped here, so
                // no DOWNLOADING broadcast goes out for it.
                if (fromUri != null && fromUri.length() > 0 &&
                        (currentFile || cache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.TO_PATH");
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Marking the URI pending lets the later DOWNLOADED, CANCELLED or ERROR event
                    // know that it has to release the foreground notification. Adding a URI that
                    // is already in the set changes nothing.
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.mivorio.dev625086.app601991.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.TO_PATH");
                        cache.setComplete(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The PendingIntent is the one startDownload put on the FileDownloader
                        // intent. Firing it starts playback, and an intent that has been cancelled
                        // is skipped without error.
                        if (intent.getBooleanExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY", false)) {
                            PendingIntent notification = intent.getParcelableExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY_INTENT");
                            if (notification != null) {
                                try {
                                    notification.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                    // - ignore exception
                                }
                            }
                        }
                        // isPending has to be read before removePending; after removal it would be
                        // false and releaseForeground would be skipped, leaving the
                        // activeDownloads count too high.
                        boolean isTempFile = currentFile || isPending(fromUri);
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (isTempFile) {
                            releaseForeground();
                        }
                    }
                    // This runs whether or not the block above ran, as long as the broadcast names
                    // a cache file other than the current one. startUpdater then records the
                    // finished download in that file's map, and it does nothing when the name, URI
                    // or path is null or empty.
                    if (!currentFile) {
                        String toPath = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.TO_PATH");
                        startUpdater(cacheFileName, fromUri, toPath, intent);
                    }
                }
            }

            if ("com.mivorio.dev625086.app601991.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (currentFile || cache.contains(fromUri))) {
                    long progress = intent.getLongExtra("com.mivorio.dev625086.app601991.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("com.mivorio.dev625086.app601991.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.TO_PATH");
                    // Only the last path segment is shown, so "/data/files/song.mp3" appears as
                    // "song.mp3". A missing path gives an empty line of text.
                    String filename = (toPath != null) ? fileName(toPath) : "";
                    // The notification reuses the id given to startForeground, so it updates the
                    // foreground notification in place. Both byte counts are cast to int, so
                    // values above 2147483647 wrap.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) size, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.mivorio.dev625086.app601991.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (currentFile || cache.contains(fromUri))) {
                    // The state becomes CANCELLED even when this service did not start the
                    // download, but the foreground count is only released for a pending URI or one
                    // belonging to the current file.
                    cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if (currentFile || isPending(fromUri)) {
                        removePending(fromUri);
                        releaseForeground();
                    }
                } else if (isPending(fromUri)) {
                    removePending(fromUri);
                    releaseForeground();
                }
            }

            if ("com.mivorio.dev625086.app601991.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (currentFile || cache.contains(fromUri))) {
                    cache.setState(fromUri, CacheItem.CacheState.ERROR);
                    String errMsg = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.ERROR_MESSAGE");
                    // A non-empty message goes out through the one-argument overload. Otherwise
                    // the ERROR broadcast carries an empty FILE extra.
                    if (errMsg != null && errMsg.length() > 0) {
                        broadcastError(errMsg);
                    } else {
                        broadcastError();
                    }
                    if (currentFile || isPending(fromUri)) {
                        removePending(fromUri);
                        releaseForeground();
                    }

                } else if (isPending(fromUri)) {
                    removePending(fromUri);
                    releaseForeground();
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. A broadcast counts only when its name matches savingFile.
     * Any outcome clears savingFile and then loads queuedFile if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev625086.app601991.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(savingFile)) {
                        // lastSaved takes the time the save started, not the time it finished, so
                        // changes made while the save was running still count as unsaved. Example:
                        // saveStarted 1000, a status change at 1500, SAVED at 2000 gives lastSaved
                        // 1000 < lastChanged 1500, so isSaveNeeded stays true.
                        lastSaved = saveStarted;
                        broadcastSaved(fileName);
                        savingFile = "";
                        if (queuedFile != null && queuedFile.length() > 0) {
                            // loadFile clears queuedFile itself when the names match. The
                            // assignment below clears it even when loadFile returns early.
                            loadFile(queuedFile);
                            queuedFile = "";
                        }
                    }
                }
            }

            if ("com.mivorio.dev625086.app601991.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.FILENAME");
                // Broadcasts for names other than savingFile are stale and ignored, and so is a
                // null name, because equals is called on the broadcast's value.
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }

            if ("com.mivorio.dev625086.app601991.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheLoader results for two kinds of load: normal loads of currentFile started
     * by loadFile, and merge loads started by loadForMerge, which carry MERGE_AND_DELETE set to
     * true.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev625086.app601991.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev625086.app601991.extra.MERGE_AND_DELETE", false)) {
                        // mergeAndDelete returns true only when a map is registered under that
                        // name and the name is not currentFile. Advancing lastChanged then makes
                        // isSaveNeeded true, so the merged data gets saved.
                        if (mergeAndDelete(fileName)) {
                            lastChanged = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // Only a load of the current file is adopted. switchTo with autoMerge set
                        // merges the map in use into the loaded one. If no map was registered
                        // under the name, switchTo's own loadFile call is skipped, because
                        // loadingFile still holds this name until it is cleared below.
                        if (fileName.equals(currentFile)) {
                            switchTo(fileName, true);
                            if (fileName.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            lastChanged = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFile = "";
                        }
                    }
                }
            }

            if ("com.mivorio.dev625086.app601991.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.FILENAME");
                // Only the load in progress is reported as cancelled; a merge load never sets
                // loadingFile.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }

            if ("com.mivorio.dev625086.app601991.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.FILENAME");
                // Errors from merge loads are dropped without a broadcast. A normal load reports
                // an error only when it is the load in progress.
                if (!intent.getBooleanExtra("com.mivorio.dev625086.app601991.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            if ("com.mivorio.dev625086.app601991.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev625086.app601991.extra.MERGE_AND_DELETE", false)) {
                    // - mark the externally loaded file as 'not found'
                    //   so we don't try to load this file again
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else {
                    // A missing file on a normal load is reported as a plain ERROR broadcast with
                    // an empty FILE extra, and it frees loadingFile so the same name can be
                    // requested again.
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheUpdater results. That service records a finished download in a cache file
     * other than the current one, and its KEY extra carries the source URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev625086.app601991.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String filePath = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY", false)) {
                        PendingIntent notification = intent.getParcelableExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY_INTENT");
                        if (notification != null) {
                            try {
                                notification.send();
                            } catch (PendingIntent.CanceledException ignored) {
                                // - ignore any exception here
                            }
                        }
                    }
                    // DOWNLOADED goes out in both branches. The pending branch also clears the
                    // mark and gives back its share of the foreground count.
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, filePath);
                        releaseForeground();
                    } else {
                        broadcastDownloaded(fromUri, filePath);
                    }
                }
            }

            if ("com.mivorio.dev625086.app601991.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        releaseForeground();
                    }
                }
            }

            if ("com.mivorio.dev625086.app601991.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        releaseForeground();
                    }
                }
            }

        }
    }

    /**
     * The registry is created lazily as a ConcurrentHashMap, is static and so shared by service
     * instances, and maps a cache file name to its map. startSaver registers a map before starting
     * the saver so that a getMap lookup by that name finds it.
     */
    private static Map<String, AudioCacheMap> maps;

    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Counts holders of the foreground notification: showNotification adds one, releaseForeground
     * removes one, and the count is clamped at zero.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Source URIs whose download this service started or saw a DOWNLOADING broadcast for. The set
     * is null rather than empty when nothing is pending.
     */
    private Set<String> pendingFiles;

    /**
     * Name of the cache file the field cache belongs to. It stays empty until select or a load
     * switches to a named file, and SAVE_CACHE and LOAD_CACHE fall back to it.
     */
    private String currentFile = "";
    /**
     * Milliseconds of the last change to cache state. It is set by the status listener and by
     * LOADED handling.
     */
    private long lastChanged;
    /**
     * Compared with lastChanged by isSaveNeeded. It is set from saveStarted when a save completes,
     * and while both start at zero no save is due.
     */
    private long lastSaved;
    private long saveStarted;
    /**
     * Name being saved, or "" when idle. It stays null until onCreate registers the saver
     * receiver.
     */
    private String savingFile;
    /**
     * A file name to load once the current save finishes. Loading that name clears it.
     */
    private String queuedFile = "";
    /**
     * Name being loaded by a normal load, or "" when idle. It stays null until onCreate registers
     * the loader receiver.
     */
    private String loadingFile;

    /**
     * Attached to each map this service adopts. It turns a delete result into a DELETED broadcast,
     * or into an ERROR broadcast carrying a localized message with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public void onDeleteResult(final String fileName, final String path,
                                           boolean deleted) {
                    if (deleted) {
                        broadcastDeleted(fileName, path);
                    } else {
                        String message = getString(R.string.unable_to_delete_file, path);
                        broadcastError(fileName, message);
                    }
                }
            };

    /**
     * Built when the service object is constructed. onCreate replaces it if it has become null or
     * is the EMPTY sentinel.
     */
    private AudioCacheMap cache = new AudioCacheMap(cacheSize(), deleteListener);

    private CacheController.StatusListener listener;

    /**
     * Attached to each adopted map. A state change stamps lastChanged, which makes a later save
     * due, then broadcasts STATUS_CHANGE with the state's enum name and the key, and finally
     * forwards to listener if one is set.
     */
    private CacheController.StatusListener statusListener =
            new CacheController.StatusListener() {
                @Override
                public void onStatusChanged(String key, CacheItem.CacheState state) {
                    lastChanged = System.currentTimeMillis();
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev625086.app601991.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev625086.app601991.extra.STATUS", state.name());
                    intent.putExtra("com.mivorio.dev625086.app601991.extra.FILE", key);
                    broadcastManager.sendBroadcast(intent);
                    if (listener != null) {
                        listener.onStatusChanged(key, state);
                    }
                }
            };

    /**
     * The capacity argument passed to every AudioCacheMap constructed in this service.
     */
    static int cacheSize() {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // NetworkState has to be ready before startDownload and deleteCache ask isConnected.
        NetworkState.init(this);
        AudioCacheMap.init(this);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O onward. The id "audio_cache" must match the
        // one getNotificationBuilder uses, or the download notification would have no channel.
        if (android.os.Build.VERSION.SDK_INT >=
                android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new
                    NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Compared by identity, so only the shared EMPTY instance triggers a replacement.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;

        // Each of the four receivers is created and registered only when its field is null, so
        // calling onCreate again on the same instance does not register twice.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new
                    IntentFilter("com.mivorio.dev625086.app601991.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev625086.app601991.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev625086.app601991.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev625086.app601991.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev625086.app601991.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                LocalBroadcastManager broadcastManager =
                        LocalBroadcastManager.getInstance(this);
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new
                    IntentFilter("com.mivorio.dev625086.app601991.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev625086.app601991.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev625086.app601991.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                LocalBroadcastManager broadcastManager =
                        LocalBroadcastManager.getInstance(this);
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starting from "" instead of null keeps savingFile in the idle state that the
                // saver receiver and startSaver compare against.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new
                    IntentFilter("com.mivorio.dev625086.app601991.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev625086.app601991.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev625086.app601991.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev625086.app601991.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                LocalBroadcastManager broadcastManager =
                        LocalBroadcastManager.getInstance(this);
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new
                    IntentFilter("com.mivorio.dev625086.app601991.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev625086.app601991.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev625086.app601991.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                LocalBroadcastManager broadcastManager =
                        LocalBroadcastManager.getInstance(this);
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The actions are checked one after another with separate ifs, so an intent triggers the
        // branch whose action it matches; an unknown action does nothing and still returns
        // START_NOT_STICKY.
        final String action = intent.getAction();

        if (action.equals("com.mivorio.dev625086.app601991.AudioCache.action.START")) {
            // Nothing to do.
        }

        // An empty or missing FILENAME falls back to currentFile, and to null when there is none;
        // startSaver ignores a null name, so nothing is saved in that case.
        if (action.equals("com.mivorio.dev625086.app601991.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.FILENAME");
            if ((fileName == null) || (fileName.length() == 0)) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                } else {
                    fileName = null;
                }
            }
            boolean saveOnlyIfChanged =
                    intent.getBooleanExtra("com.mivorio.dev625086.app601991.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only while lastChanged is later than
            // lastSaved. Without it, the save runs unconditionally.
            if ((!saveOnlyIfChanged) || isSaveNeeded()) {
                saveCurrent(fileName);
            }
        }

        // Uses the same fallback to currentFile as SAVE_CACHE; loadFile ignores a null name.
        if (action.equals("com.mivorio.dev625086.app601991.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.FILENAME");
            if ((fileName == null) || (fileName.length() == 0)) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                } else {
                    fileName = null;
                }
            }
            loadFile(fileName);
        }

        if (action.equals("com.mivorio.dev625086.app601991.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        }

        // Extras that are missing give false for the flags and null for the PendingIntent, so the
        // download runs without overwrite or autoplay.
        if (action.equals("com.mivorio.dev625086.app601991.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev625086.app601991.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }

        if (action.equals("com.mivorio.dev625086.app601991.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.FROM_URI");
            deleteCache(fromUri);
        }

        // START_NOT_STICKY means the system does not recreate the service on its own after killing
        // it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops late results from touching state that is cleared below.
        if (downloaderReceiver != null) {
            LocalBroadcastManager broadcastManager =
                    LocalBroadcastManager.getInstance(this);
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            LocalBroadcastManager broadcastManager =
                    LocalBroadcastManager.getInstance(this);
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            LocalBroadcastManager broadcastManager =
                    LocalBroadcastManager.getInstance(this);
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            LocalBroadcastManager broadcastManager =
                    LocalBroadcastManager.getInstance(this);
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Any unsaved change is written before the map is detached. This runs after the saver
        // receiver is unregistered, so this instance will not see the SAVED result.
        saveIfNeeded();
        // Detaching both listeners means a map that stays reachable through the static registry no
        // longer calls back into this service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Each call adds a holder and calls startForeground again with the same id, so one
     * notification is shown however many downloads run.
     */
    private void showNotification(Notification notification) {
        ++ activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void addPending(String fromUri) {
        if (pendingFiles == null) {
            // Created lazily; removePending turns an empty set back into null.
            pendingFiles = new ArraySet<>();
        }
        pendingFiles.add(fromUri);
    }

    private void removePending(String fromUri) {
        if (pendingFiles != null) {
            pendingFiles.remove(fromUri);
            if (pendingFiles.isEmpty()) {
                pendingFiles = null;
            }
        }
    }

    /**
     * Null-safe for both the set and the URI, so callers can pass an extra straight from an
     * intent.
     */
    final boolean isPending(String fromUri) {
        return (pendingFiles != null) && (fromUri != null) &&
                pendingFiles.contains(fromUri);
    }

    /**
     * Example: two downloads start and the count is 2; the first one finishing leaves 1 and the
     * notification stays; the second leaves 0, which triggers a save if one is due and removes the
     * notification. A release at 0 goes to -1 and is clamped back to 0.
     */
    private void releaseForeground() {
        -- activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfNeeded();
            stopForeground(true);
        }
    }

    /**
     * Hands a finished download for another cache file to AudioCacheUpdater, which runs as a
     * foreground service. Any of the three values being null or empty skips the hand-off.
     */
    private void startUpdater(String cacheFileName, String fromUri, String toPath, Intent intent) {
        if (cacheFileName != null && !cacheFileName.isEmpty() &&
            fromUri != null && !fromUri.isEmpty() &&
            toPath != null && !toPath.isEmpty()) {
            Intent updateIntent = new
                    Intent("com.mivorio.dev625086.app601991.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                // - add everything here
                Bundle extras = intent.getExtras();
                // Every extra of the downloader broadcast is copied, the autoplay ones included,
                // before the three keys below are set or overwritten.
                updateIntent.putExtras(extras);
            }
            updateIntent.putExtra("com.mivorio.dev625086.app601991.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            updateIntent.putExtra("com.mivorio.dev625086.app601991.extra.KEY", fromUri);
            updateIntent.putExtra("com.mivorio.dev625086.app601991.extra.PATH", toPath);
            ContextCompat.startForegroundService(this, updateIntent);
        }
    }
    /**
     * An empty or null name is ignored. A null map removes the entry, so registerMap(name, null)
     * unregisters the name.
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (maps == null) {
                maps = new ConcurrentHashMap<>();
            }
            if (maps != null) {
                if (map != null) {
                    maps.put(fileName, map);
                } else {
                    maps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name, or before any map has been registered.
     */
    public static AudioCacheMap getMap(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && (maps != null)) {
            return maps.get(fileName);
        } else {
            return null;
        }
    }

    /**
     * Writes "notfound_" plus the name into the private "AudioCacheService" preferences, the key
     * loadForMerge reads. apply saves asynchronously, and an empty name writes nothing.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = "notfound_" + fileName;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A second request for the name already being saved is dropped. A different name replaces
     * savingFile, and saveStarted records the start time that the SAVED handler copies into
     * lastSaved.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null) {
            if (!fileName.equals(savingFile)) {
                Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerMap(fileName, map);
                saveIntent.putExtra("com.mivorio.dev625086.app601991.extra.FILENAME", fileName);
                savingFile = fileName;
                saveStarted = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * With no registered map, a new empty map is registered and a load is requested. Because
     * currentFile is set below, the LOADED handler later accepts that name and calls
     * switchTo(name, true) again.
     */
    private void switchTo(String fileName, boolean autoMerge) {
        AudioCacheMap map;
        map = getMap(fileName);
        if (map == null) {
            cache = new AudioCacheMap(cacheSize(), deleteListener);
            cache.statusListener = statusListener;
            registerMap(fileName, cache);
            loadFile(fileName);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // Merges the entries of the outgoing map into the incoming one before adopting it.
            // select passes false when leaving a named file it has just saved, and true when no
            // file was current.
            if (autoMerge && (cache != null) && (map != cache)) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        currentFile = fileName;
    }

    /**
     * Merges the active map into the map loaded for another file, adopts the result, and
     * re-registers it under currentFile. It then deletes that other file, marks it not found and
     * drops its registry entry. It returns false without changes when the name is empty, is
     * currentFile, or has no registered map.
     */
    private boolean mergeAndDelete(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(currentFile)) {
                AudioCacheMap map;
                map = getMap(fileName);
                if (map != null) {
                    if (map != null) {
                        map.deleteListener = deleteListener;
                        map.statusListener = statusListener;
                        if ((map != cache) && (cache != null)) {
                            map.mergeFrom(cache);
                        }
                        cache = map;
                        registerMap(currentFile, cache);
                    }
                    // getFileStreamPath resolves the name in the app's private files directory.
                    // The delete runs asynchronously, and its result goes to
                    // ServiceDeleteCallback.
                    File file = getFileStreamPath(fileName);
                    final String path = file.getAbsolutePath();
                    if (file.exists()) {
                        FileDeleteTask deleteTask = new
                                FileDeleteTask(new ServiceDeleteCallback(this, path));
                        deleteTask.execute(path);
                    }
                    // Marked even when no file existed, so loadForMerge will not request this name
                    // again.
                    markNotFound(this, fileName);
                    if (fileName != null && fileName.length() > 0) {
                        if (maps != null) {
                            maps.remove(fileName);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Saves the active map under currentFile when a change is pending; an empty currentFile makes
     * startSaver do nothing.
     */
    private void saveIfNeeded() {
        if (isSaveNeeded()) {
            long now = System.currentTimeMillis();
            startSaver(currentFile, cache);
        }
    }

    /**
     * A repeat request for the name already loading is dropped. The loader is started with
     * startService, unlike the saver and updater, which are started as foreground services.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFile)) {
                Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loadIntent.putExtra("com.mivorio.dev625086.app601991.extra.FILENAME", fileName);
                loadingFile = fileName;
                startService(loadIntent);
                if (fileName.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * The broadcast helpers below all add CATEGORY_DEFAULT and go through the local broadcast
     * manager, so they reach only receivers inside this app.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev625086.app601991.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev625086.app601991.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev625086.app601991.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev625086.app601991.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev625086.app601991.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev625086.app601991.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when the item is cached and its file exists.
     */
    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev625086.app601991.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev625086.app601991.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the localized message and the name of the affected item.
     */
    final void broadcastError(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev625086.app601991.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev625086.app601991.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev625086.app601991.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    // The given text is sent in the file extra.
    final void broadcastError(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev625086.app601991.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev625086.app601991.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An empty string rather than a missing extra, so receivers reading FILE get "" rather than
     * null.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev625086.app601991.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev625086.app601991.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads; the name tells them apart.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev625086.app601991.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev625086.app601991.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev625086.app601991.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev625086.app601991.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev625086.app601991.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev625086.app601991.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Strictly later: equal timestamps, including both being zero at start, mean no save is
     * needed.
     */
    private boolean isSaveNeeded() {
        return lastChanged > lastSaved;
    }

    /**
     * Built once and then shared. Callers change content text and progress on the same builder, so
     * a progress bar set by one PROGRESS event persists into the notification startDownload builds
     * unless it is overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new
                    NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    ;
        }
        return notificationBuilder;
    }

    /**
     * The last '/' is used first, and '\' only when the path has no '/'. Examples: "dir\x.mp3"
     * gives "x.mp3", "a/b\c" gives "b\c", "x.mp3" stays as it is, and null gives "".
     */
    private static String fileName(String path) {
        String name = "";
        if (path != null) {
            name = path;
            int index = path.lastIndexOf('/');
            if (index < 0) {
                index = path.lastIndexOf('\\');
            }
            if (index >= 0) {
                name = path.substring(index + 1);
            }
        }
        return name;
    }

    /**
     *  CacheController API
     */

    @Override
    public void select(String key) {
        // An empty key or the name already current does nothing. When a named file is current, its
        // map is registered and saved before switching without a merge. With no current name, the
        // unnamed entries are merged into the new file's map.
        if (key.length() > 0) {
            if (cache != null) {
                if (!key.equals(currentFile)) {
                    if (currentFile != null && currentFile.length() > 0) {
                        registerMap(currentFile, cache);
                        saveCurrent(currentFile);
                        switchTo(key, false);
                    } else {
                        switchTo(key, true);
                    }
                }
            } else {
                switchTo(key, false);
            }
        }
    }

    @Override
    public boolean download(String fromUri) {
        // A plain download: no overwrite, no autoplay, no PendingIntent.
        return startDownload(fromUri, false, false, null);
    }

    @Override
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent) {
        // A URI that is already pending returns true without sending a second request.
        if (isPending(fromUri)) {
            return true;
        }
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // A download starts on overwrite, when the item is not cached, or when it is cached
            // but its file is missing. Example: overwrite false, cached, file present gives the
            // else branch; the same item with its file deleted is downloaded again.
            if ((overwrite || !cache.isCached(fromUri)) ||
                    !new File(cache.getFilePath(fromUri)).exists()) {
                // Without a connection nothing changes and false is returned.
                if (NetworkState.isConnected()) {
                    cache.setState(fromUri, CacheItem.CacheState.QUEUED);
                    File dir = new File(cache.getCacheDirectory());
                    //noinspection ResultOfMethodCallIgnored
                    dir.mkdirs();
                    String destPath = cache.getTempPath(fromUri);
                    cache.setTempPath(fromUri, destPath);
                    Intent intentDownload = new
                            Intent(AudioCacheService.this, FileDownloader.class);
                    intentDownload.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI", fromUri);
                    // The downloader is given the final file path as TO_PATH; the temp path from
                    // getTempPath is only recorded in the map above.
                    intentDownload.putExtra("com.mivorio.dev625086.app601991.extra.TO_PATH", cache.getFilePath(fromUri));
                    intentDownload.putExtra("com.mivorio.dev625086.app601991.extra.ACCEPT_HEADER",
                            "audio/*");
                    intentDownload.putExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY", autoplay);
                    // The receiver reads this same extra from downloader broadcasts and compares
                    // it with currentFile, which is how downloads started under another cache file
                    // are recognised.
                    intentDownload.putExtra("com.mivorio.dev625086.app601991.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intentDownload.putExtra("com.mivorio.dev625086.app601991.extra.TIMESTAMP", System.currentTimeMillis());
                    if (intent != null) {
                        intentDownload.putExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY_INTENT", intent);
                    }
                    intentDownload.putExtra("com.mivorio.dev625086.app601991.extra.OVERWRITE", overwrite);
                    ArrayList<String> unacceptableList = new ArrayList<>();
                    unacceptableList.add("text/html");
                    intentDownload.putStringArrayListExtra
                            ("com.mivorio.dev625086.app601991.extra.UNACCEPTABLE_MIME_TYPES",
                                    unacceptableList);
                    // The foreground count is raised before the downloader starts and the URI is
                    // marked pending after, so the DOWNLOADED or CANCELLED handling that follows
                    // can release it.
                    showNotification(getNotificationBuilder()
                            .setContentText("")
                            .build());
                    startService(intentDownload);
                    addPending(fromUri);
                    return true;
                }
            } else {
                // The file is already present: the item is marked READY and reported as
                // ALREADY_IN_CACHE without touching the foreground notification.
                cache.setState(fromUri, CacheItem.CacheState.READY);
                String path = cache.getFilePath(fromUri);
                broadcastAlreadyCached(fromUri, path);
                return true;
            }
        }
        return false;
    }

    @Override
    public void setSize(String fromUri, int size) {
        // The setters below do nothing once onDestroy has cleared cache.
        if (cache != null) {
            cache.setSize(fromUri, size);
        }
    }

    @Override
    public void setState(String fromUri, CacheItem.CacheState cacheState) {
        if (cache != null) {
            cache.setState(fromUri, cacheState);
        }
    }

    @Override
    public void setComplete(String fromUri, boolean complete) {
        if (cache != null) {
            cache.setComplete(fromUri, complete);
        }
    }

    @Override
    public void setProgress(String fromUri, int progress,
                            CacheItem.CacheState cacheState) {
        if (cache != null) {
            cache.setProgress(fromUri, progress, cacheState);
        }
    }

    /**
     * The saved play position of a track; its cache state stays as it is.
     */
    public void setPosition(String fromUri, int position) {
        if (cache != null) {
            // Stores a playback position in the progress slot and passes the item's current state
            // back in, so the state is left as it is.
            cache.setProgress(fromUri, position, cache.getState(fromUri));
        }
    }

    @Override
    public void loadForMerge(String fileName) {
        // An empty name, a name marked not found by markNotFound, or the current file starts no
        // load. Otherwise the loader runs with MERGE_AND_DELETE, and its LOADED result goes
        // through mergeAndDelete. loadingFile is not set, so normal loads are unaffected.
        if (fileName.length() > 0) {
            boolean notfound = false;
            int fileLength = fileName.length();
            if (fileLength > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    String key = "notfound_" + fileName;
                    notfound = prefs.getBoolean(key, false);
                }
            }
            if (!notfound) {
                if (!fileName.equals(currentFile)) {
                    Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    loadIntent.putExtra("com.mivorio.dev625086.app601991.extra.FILENAME", fileName);
                    loadIntent.putExtra("com.mivorio.dev625086.app601991.extra.MERGE_AND_DELETE", true);
                    startService(loadIntent);
                }
            }
        }
    }

    @Override
    public void cancelDownload(String fromUri) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheState state = cache.getState(fromUri);
                // Only a QUEUED or DOWNLOADING item can be cancelled; the outcome arrives later as
                // a FileDownloader CANCELLED broadcast, which releases the foreground count.
                if (state == CacheItem.CacheState.QUEUED ||
                        state == CacheItem.CacheState.DOWNLOADING) {
                    Intent intentCancel = new Intent("com.mivorio.dev625086.app601991.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);
                    intentCancel.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI", fromUri);
                    intentCancel.putExtra("com.mivorio.dev625086.app601991.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    intentCancel.putExtra("com.mivorio.dev625086.app601991.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(intentCancel);
                }
            }
        }
    }

    @Override
    public boolean deleteCache(String fromUri) {
        // Returns false when cache is null, the URI is empty, there is no connection, or the item
        // is not cached. Otherwise it returns true before any asynchronous delete finishes.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkState.isConnected()) {
                final String fileName = fromUri;
                if (cache.isCached(fileName)) {
                    final String fileToDelete = cache.getFilePath(fileName);
                    if (fileToDelete != null && fileToDelete.length() > 0) {
                        File file = new File(fileToDelete);
                        final String path = fileToDelete;
                        if (file.exists()) {
                            FileDeleteTask deleteTask = new
                                    FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                                        @Override
                                        public void onDeleteComplete(boolean success) {
                                            // On success the item goes back to READY and not
                                            // complete and DELETED is broadcast; on failure an
                                            // ERROR with a localized message naming the path is
                                            // sent instead.
                                            if (success) {
                                                cache.setComplete(fileName, false);
                                                cache.setState(fileName, CacheItem.CacheState.READY);
                                                broadcastDeleted(fileName, path);
                                            } else {
                                                String message = getString(R.string.unable_to_delete_file, path);
                                                broadcastError(fileName, message);
                                            }
                                        }
                                    });
                            deleteTask.execute(fileToDelete);
                        } else {
                            // The file is already gone: the item is reset at once and no DELETED
                            // broadcast is sent.
                            cache.setComplete(fileName, false);
                            cache.setState(fileName, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String getCacheDirectory() {
        // The getters below return "", false or CacheItem.empty() instead of touching a null cache
        // after onDestroy.
        if (cache != null) {
            return cache.getCacheDirectory();
        } else {
            return "";
        }
    }

    @Override
    public CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public boolean isCached(String fileName) {
        if (cache != null) {
            return cache.isCached(fileName);
        } else {
            return false;
        }
    }

    @Override
    public String getDownloadPath(String fileName) {
        if (cache != null) {
            return cache.getDownloadPath(fileName);
        } else {
            return "";
        }
    }

    @Override
    public boolean contains(String fileName) {
        if (cache != null) {
            return cache.contains(fileName);
        } else {
            return false;
        }
    }

    private void saveCurrent(String fileName) {
        // startSaver ignores a null or empty name, and also a name whose save is already running.
        startSaver(fileName, cache);
    }

    @Override
    public String getFilePath(String fromUri) {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        } else {
            return "";
        }
    }

}
