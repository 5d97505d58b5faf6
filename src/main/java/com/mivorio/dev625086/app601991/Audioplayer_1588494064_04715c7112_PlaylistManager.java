/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Callers send an ACTION_ intent with extras
 * keyed by Intents. onHandleIntent dispatches on the action to loadPlaylist, a PlaylistExpander or
 * savePlaylist, then answers with a BROADCAST_ intent. Each step records a PlaylistStatus both in
 * a field and in private SharedPreferences, so other components can read progress through the
 * static getStatus helpers without a service instance. The static lastPlaylist links the steps: a
 * successful load or expand stores it, and later expand and save requests work on it.
 */
package com.mivorio.dev625086.app601991;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev625086.app601991.Playlist.PlaylistExpander;
import com.mivorio.dev625086.app601991.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588494064_04715c7112_PlaylistManager extends IntentService {
    public Audioplayer_1588494064_04715c7112_PlaylistManager() {
        super("Audioplayer_1588494064_04715c7112_PlaylistManager");
    }

    final public static String ACTION_LOAD =
            "com.mivorio.dev625086.app601991.Audioplayer_1588494064_04715c7112.PlaylistManager.action.LOAD";
    final public static String ACTION_EXPAND =
            "com.mivorio.dev625086.app601991.Audioplayer_1588494064_04715c7112.PlaylistManager.action.EXPAND";
    final public static String ACTION_CANCEL =
            "com.mivorio.dev625086.app601991.Audioplayer_1588494064_04715c7112.PlaylistManager.action.CANCEL";
    final public static String ACTION_SAVE =
            "com.mivorio.dev625086.app601991.Audioplayer_1588494064_04715c7112.PlaylistManager.action.SAVE";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev625086.app601991.Audioplayer_1588494064_04715c7112.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev625086.app601991.Audioplayer_1588494064_04715c7112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev625086.app601991.Audioplayer_1588494064_04715c7112.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev625086.app601991.Audioplayer_1588494064_04715c7112.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev625086.app601991.Audioplayer_1588494064_04715c7112.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys for request and reply intents. Unlike the action and broadcast names they lack
     * the Audioplayer_1588494064_04715c7112 segment, so they do not start with getActionPrefix().
     */
    public static class Intents {
        public static final String KEY_FILENAME =
                "com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME";
        public static final String KEY_SAVE_AFTER_EXPANDING =
                "com.mivorio.dev625086.app601991.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        public static final String KEY_FILES_RES_ID =
                "com.mivorio.dev625086.app601991.PlaylistManager.extra.FILES_RES_ID";
        public static final String KEY_TITLES_RES_ID =
                "com.mivorio.dev625086.app601991.PlaylistManager.extra.TITLES_RES_ID";
        public static final String KEY_DESCRIPTIONS_RES_ID =
                "com.mivorio.dev625086.app601991.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String KEY_TRACK_TYPES_RES_ID =
                "com.mivorio.dev625086.app601991.PlaylistManager.extra.TRACK_TYPES_RES_ID";

        /**
         * In the shown code KEY_PLAYLIST_ID and KEY_STATUS are only put on reply broadcasts, while
         * KEY_MAX_AGE_MILLISECS is only read from load requests.
         */
        public static final String KEY_PLAYLIST_ID =
                "com.mivorio.dev625086.app601991.PlaylistManager.extra.PLAYLIST_ID";
        public static final String KEY_STATUS =
                "com.mivorio.dev625086.app601991.PlaylistManager.extra.STATUS";
        public static final String KEY_MAX_AGE_MILLISECS =
                "com.mivorio.dev625086.app601991.PlaylistManager.extra.MAX_AGE_MILLISECS";
    }

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty. EXPAND and SAVE start from it, and while it is null they end in ERROR_EXPANDING or
     * ERROR_SAVING.
     */
    private static Playlist lastPlaylist = null;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Set by ACTION_CANCEL in onStartCommand on the main thread and read by onHandleIntent on the
     * worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    
    /**
     * Holds the expander of the current or last expansion so onStartCommand and onDestroy can
     * cancel it from the main thread.
     */
    private volatile PlaylistExpander expander;
    
    /**
     * Holds the loader of the current or last load or save so cancellation on the main thread can
     * reach it.
     */
    private volatile PlaylistLoader playlistStore;
    
    /**
     * Mirrors the value last persisted by setStatus. broadcastError and
     * broadcastFailureToLoadPlaylist copy its name into their replies.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so any stored playlist is accepted.
     * Without this extra, onHandleIntent would apply its one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1588494064_04715c7112_PlaylistManager.class);
        result.putExtra(Intents.KEY_FILENAME, filename);
        result.putExtra(Intents.KEY_MAX_AGE_MILLISECS, 0L);
        return result;
    }
    
    /**
     * Returns null for a stale, missing, cancelled or failed load. It sets FRESH, STALE, NOT_FOUND
     * or ERROR_LOADING; a cancelled or failed loader sets nothing, leaving the LOADING status set
     * by onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeLongs) {
        Playlist result = null;
        playlistStore = new PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Get the current time
                long currentTime = System.currentTimeMillis();
                
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Check age
                    long age = currentTime - playlistStore.timestamp;
                    // With a max age of 3600000 and a timestamp 5000000 ms before now, the age
                    // exceeds the limit and STALE is returned. A timestamp later than now gives a
                    // negative age and is also stale. A max age of 0 or less disables the check.
                    if (maxPlaylistAgeLongs > 0 &&
                        (age < 0 || age > maxPlaylistAgeLongs)) {
                        // Too old
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    result = playlistStore.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // The audio service receives the playlist here, before onHandleIntent checks
                    // for cancellation and broadcasts.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status that setStatus persists in the same preferences file and key, so any
     * component with a context can poll progress. Returns UNKNOWN when nothing was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences("com.mivorio.dev625086.app601991.Audioplayer_1588494064_04715c7112.PlaylistManager",
                    MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Concatenates to exactly the start of every ACTION_ and BROADCAST_ constant above, up to and
     * including the dot before "action" or "broadcast".
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev625086.app601991" +
                ".Audioplayer_1588494064_04715c7112" + ".PlaylistManager.";
    }

    /**
     * Supplies the playlist that later EXPAND and SAVE requests operate on.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty name, fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise the status goes to SAVING, then either SAVED with a saved broadcast or
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filenameToSaveAs) {
        if (playlist == null || filenameToSaveAs == null ||
            "".equals(filenameToSaveAs)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameToSaveAs, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new PlaylistLoader(playlist);
        if (playlistStore != null) {
            try {
                playlistStore.save(this, filenameToSaveAs);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filenameToSaveAs);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filenameToSaveAs, null);
                return;
            }
        }
    }

    /**
     * Updates the field and the preferences together so reply intents and the static getStatus
     * helpers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(Intents.KEY_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs =
            getSharedPreferences("com.mivorio.dev625086.app601991.Audioplayer_1588494064_04715c7112.PlaylistManager",
                                 MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is persisted before the worker
                // goes on to broadcast.
                editor.commit();
            }
        }
    }
    
    /**
     * Carries the current status so receivers can tell which operation failed. Every caller sets
     * the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = createBaseReply(BROADCAST_ERROR);
        i.putExtra(Intents.KEY_STATUS, status.name());
        if (filename != null) {
            i.putExtra(Intents.KEY_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(Intents.KEY_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }
    
    private Intent createBaseReply(String action) {
        Intent result = new Intent();
        result.setAction(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        return result;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Like the other is-helpers, this reflects the persisted status, so it reports whatever the
     * last setStatus wrote, even from outside the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus curStatus = getStatus(context);
        return (curStatus == PlaylistStatus.LOADING ||
                curStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus curStatus = getStatus(context);
        return (curStatus == PlaylistStatus.SAVING ||
                curStatus == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any current operation if possible.
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isPending() || playlistStore.isRunning())) {
            // The loader is skipped while saving, so destroying the service does not mark an
            // in-progress save as cancelled. Active loads and expansions are cancelled.
            playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread for one queued intent at a time, so load,
        // expand and save never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Intents.KEY_FILENAME);
                // Defaults to one day
                long maxPlaylistAgeLongs = intent.getLongExtra(
                        Intents.KEY_MAX_AGE_MILLISECS, 86400000L);
                // Fails with ERROR_LOADING before any storage is touched.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist result = loadPlaylist(filename, maxPlaylistAgeLongs);
                // Checked after loading, so a cancel that arrives mid-load overrides any result,
                // including one already handed to the audio service.
                if (cancelled ||
                    (playlistStore != null && playlistStore.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result covers stale, missing and failed loads. The NOT_LOADED reply
                // carries the status so receivers can tell which.
                if (result != null) {
                    broadcastPlaylistLoaded(result, filename);
                } else {
                    broadcastFailureToLoadPlaylist(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                String playlistId = null;
                // Read once into a local so that a setLastPlaylist call during expansion cannot
                // swap the playlist being expanded.
                Playlist originalPlaylist = lastPlaylist;
                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.id;
                    // All four array ids must be supplied. The default 0 is not a valid resource
                    // id, and getStringArray would throw for it.
                    int expandedFilesResId = intent.getIntExtra
                    (Intents.KEY_FILES_RES_ID, 0);
                    int expandedTitlesResId = intent.getIntExtra
                    (Intents.KEY_TITLES_RES_ID, 0);
                    int expandedDescriptionsResId = intent.getIntExtra
                    (Intents.KEY_DESCRIPTIONS_RES_ID, 0);
                    int expandedTrackTypesResId = intent.getIntExtra
                    (Intents.KEY_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra
                    (Intents.KEY_FILENAME);
                    // An empty filename turns saving off. An absent one leaves the decision to the
                    // extra, and savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean saveAfterExpanding =
                        (!"".equals(filename) && intent.getBooleanExtra
                                (Intents
                                .KEY_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        if (originalPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander starts from the original id and title, and the
                                // original settings are copied over before the tracks are added
                                // and built.
                                expander = new PlaylistExpander(
                                        originalPlaylist.id, originalPlaylist.title);
                                if (expander != null) {
                                    String[] files =
                                        res.getStringArray(expandedFilesResId);
                                    String[] titles =
                                        res.getStringArray(expandedTitlesResId);
                                    String[] descriptions =
                                        res.getStringArray
                                        (expandedDescriptionsResId);
                                    String[] trackTypes =
                                        res.getStringArray
                                        (expandedTrackTypesResId);

                                    // Carry the settings over from the
                                    // original playlist
                                    expander.downloadFolder = originalPlaylist.downloadFolder;

                                    expander.doNotSymlinkFiles = originalPlaylist.doNotSymlinkFiles;

                                    expander.downloadOptions = originalPlaylist.downloadOptions;

                                    expander.playbackOptions = originalPlaylist.playbackOptions;

                                    result = expander.addTracks(
                                            files, titles, descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel that arrives while tracks are added discards any built result.
                    if (expander != null && expander.isCancelled()) {
                        // User cancelled the request
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (result != null) {
                        // EXPANDED is set before the audio service and listeners are told. The
                        // broadcast replaces lastPlaylist, so a later SAVE request writes the
                        // expanded playlist.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(result);

                        if (result != null) {
                            broadcastPlaylistExpanded(result);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Nothing was loaded or set, so there is nothing to expand and no playlist id
                    // to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds: the latest loaded, expanded or set playlist.
                Playlist playlist = lastPlaylist;
                String filenameToSaveAs = intent.getStringExtra(Intents.KEY_FILENAME);
                savePlaylist(playlist, filenameToSaveAs);
            }
        }
    }
    
    private void broadcastPlaylistLoaded(Playlist playlist,
            String filename) {
        Intent i = createBaseReply(BROADCAST_PLAYLIST_LOADED);
        // Storing the playlist here is what makes later expand and save requests possible.
        lastPlaylist = playlist;
        i.putExtra(Intents.KEY_FILENAME, filename);
        i.putExtra(Intents.KEY_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(i);
    }
    
    private void broadcastFailureToLoadPlaylist(String filename) {
        Intent i = createBaseReply(BROADCAST_PLAYLIST_NOT_LOADED);
        i.putExtra(Intents.KEY_STATUS, status.name());
        i.putExtra(Intents.KEY_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent i = createBaseReply(BROADCAST_PLAYLIST_EXPANDED);
        lastPlaylist = playlist;
        i.putExtra(Intents.KEY_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before IntentService queues it, so a
        // cancel takes effect while the worker is still busy instead of waiting its turn.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                
                // Cancel any current operation if possible.
                if (playlistStore != null) {
                    playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        
        // The cancel intent is still queued by super, and onHandleIntent then does nothing with
        // it.
        return (super.onStartCommand(intent, flags, startId));
    }
}
