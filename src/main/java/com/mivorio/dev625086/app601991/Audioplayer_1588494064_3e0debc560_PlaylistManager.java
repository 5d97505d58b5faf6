/*
 * Runs playlist load, expand and save requests one at a time on a background worker, chosen by
 * intent action, and reports each outcome as a local broadcast. Loading reads a stored playlist
 * and keeps it only if it is young enough. Expanding builds a new playlist from the current one
 * plus four string-array resources, and can then save it. The current playlist sits in a static
 * field that all three steps share, so expand and save need an earlier successful load or
 * setCurrentPlaylist call. Each status change is written to shared preferences, which the static
 * query helpers read from other components.
 */
package com.mivorio.dev625086.app601991;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent on one worker thread in arrival order, so a request waits for
 * the one before it. Only cancel is acted on at once, in onStartCommand on the main thread.
 */
public class Audioplayer_1588494064_3e0debc560_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_3e0debc560.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_3e0debc560.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_3e0debc560.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_3e0debc560.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev625086.app601991.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev625086.app601991.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev625086.app601991.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The status is persisted in this preferences file under the key STATUS. Action, broadcast and
     * preference names begin with getActionPrefix(); the extra names do not.
     */
    private static final String PREFS_NAME = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_3e0debc560.PlaylistManager";
    private static final String STATUS = "STATUS";
    private static final String BROADCAST_ERROR = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_3e0debc560.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_3e0debc560.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_3e0debc560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_3e0debc560.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_3e0debc560.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives one service instance and is shared with setCurrentPlaylist and
     * getCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;

    /**
     * The loader and expander are replaced per request and read from the main thread by
     * onStartCommand and onDestroy to mark them cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    public Audioplayer_1588494064_3e0debc560_PlaylistManager() {
        super("Audioplayer_1588494064_3e0debc560_PlaylistManager");
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept a playlist of any age. Without this extra
     * onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588494064_3e0debc560_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the stored
     * copy passes the age check. Otherwise it returns null with status STALE, NOT_FOUND,
     * ERROR_LOADING, or unchanged after a cancel or failure.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before load(), so the time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!(playlistStore.isCancelled() || playlistStore.hasFailed())) {
                    // Example: maximum 86400000 and timestamp 3600000 ms before now gives age
                    // 3600000, so FRESH. A timestamp later than now gives a negative age, so STALE
                    // unless the maximum is 0 or less.
                    long ageMillisecs = now - playlistStore.timestamp;
                    // A non-positive maximum age accepts a playlist of any age
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here; onHandleIntent stores it in
                        // currentPlaylist afterwards.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so any component can query it without reaching the running
     * service. UNKNOWN is returned when nothing is stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pref != null && pref.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name.
            return PlaylistStatus.valueOf(pref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev625086.app601991.Audioplayer_1588494064_3e0debc560.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null playlist or null or empty filename ends at ERROR_SAVING plus an error broadcast.
     * Otherwise the status moves SAVING then SAVED, with a saved broadcast, or ERROR_SAVING on
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore != null) {
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the field and the preference in step so the instance and the static helpers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatus(String propertyName, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(propertyName, status.name());
                // commit() writes synchronously, so the status is stored before the broadcast that
                // usually follows, and a receiver calling getStatus sees it.
                edit.commit();
            }
        }
    }

    /**
     * The current status name goes with every error, so receivers can tell cancel, load, expand
     * and save failures apart. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both checks read the persisted status, which stays at its last value if the process stops
     * mid-operation.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any onHandleIntent call, which all the broadcast helpers rely on.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the loader cancelled only when it is pending or running and the status is not
        // SAVING, so a save in progress is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistStore == null || !(this.playlistStore.isPending() || this.playlistStore.isRunning()))) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the maximum age is 86400000 ms, which is 24 hours.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Any cancel flag wins even if a playlist was read, so a cancelled load never
                // replaces currentPlaylist.
                if (this.cancelled || ((this.playlistStore != null && this.playlistStore.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast is sent, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent2 = new Intent();
                    broadcastIntent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                    // LOADING when the loader failed without an exception.
                    broadcastIntent2.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent2.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent2);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static current playlist, so a load or
                // setCurrentPlaylist call must come first.
                playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistID = playlist.id;
                // Missing extras give id 0. getStringArray rejects that with
                // Resources.NotFoundException, so callers must supply all four ids.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                Playlist expandedPlaylist = null;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename does not, and savePlaylist
                // then ends at ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions = resources.getStringArray(descriptionsResID);
                            String[] trackTypes = resources.getStringArray(trackTypesResID);
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.description = playlist.description;
                            expander.genre = playlist.genre;
                            // The four arrays go to addTracks in this order, and build() makes the
                            // new playlist.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A null expander means expansion never started, which leads to ERROR_EXPANDING
                // below. A cancelled expander gives CANCELLED_EXPANDING instead.
                if (expander == null || !expander.isCancelled()) {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save reuses savePlaylist, so the status moves on from EXPANDED to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null one ends at ERROR_SAVING through
                // savePlaylist.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else {
                // A cancel intent still reaches the queue through super.onStartCommand and needs
                // no work here.
                ACTION_CANCEL.equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // Every intent, cancel included, is passed on so IntentService queues it and tracks the
        // start id.
        return super.onStartCommand(intent, flags, startId);
    }
}
