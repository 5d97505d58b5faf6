/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread. It
 * reports each outcome as a local broadcast and keeps a status value in SharedPreferences.
 * onHandleIntent dispatches on the action: load goes through handleLoadPlaylist and a cache-age
 * check, expand rebuilds the static loadedPlaylist from four string-array resources and may then
 * save it, and save writes loadedPlaylist to a file. Every status change goes through setStatus,
 * so static readers such as readStatus and isExpanding can see progress from other components.
 * Cancel requests are handled in onStartCommand on the main thread and are checked again before
 * results are broadcast, and expand only works after a load has filled loadedPlaylist.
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

public class Audioplayer_1588494064_06bbc545ca_PlaylistManager extends IntentService {
    /**
     * Shared prefix of every action and broadcast name below; getActionPrefix exposes it so
     * receivers can match these actions.
     */
    private static final String MY_PREFS_ACTION_PREFIX = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_06bbc545ca.PlaylistManager.";
    /**
     * Name of the private preferences file that holds only the status string written by
     * saveStatus.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_06bbc545ca.PlaylistManager";
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = MY_PREFS_ACTION_PREFIX + "action.LOAD";
    private static final String BROADCAST_PLAYLIST_LOADED = MY_PREFS_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = MY_PREFS_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_EXPAND = MY_PREFS_ACTION_PREFIX + "action.EXPAND";
    private static final String BROADCAST_PLAYLIST_EXPANDED = MY_PREFS_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_SAVE = MY_PREFS_ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED = MY_PREFS_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String ACTION_CANCEL = MY_PREFS_ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_ERROR = MY_PREFS_ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Used both as a request extra and as an extra on outgoing broadcasts, so receivers can tell
     * which file a result refers to.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME";
    //Optional; how old is "too old" when checking to see whether to return a
    //cached version in "action.LOAD"; 0 or less accepts any age. Default is 86400000L; 24 hours
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev625086.app601991.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev625086.app601991.PlaylistManager.extra.STATUS";//For BROADCAST_PLAYLIST_NOT_LOADED and BROADCAST_ERROR
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ID of a string array; when the extra is missing, getIntExtra returns 0 and that 0
     * is passed to getStringArray.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev625086.app601991.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Builds an explicit intent for this service.
     */
    static Intent createLoadIntent(Context cxt, String fileName) {
        Intent i = new Intent(ACTION_LOAD, null, cxt,
                Audioplayer_1588494064_06bbc545ca_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);

        //A max age of 0 accepts the cached playlist whatever its age
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * the shown code only ever sets it to true.
     */
    private volatile boolean cancelled;
    /**
     * The same field holds the loader for both loading and saving, so onDestroy inspects whichever
     * ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The currently-loaded playlist, shared with other components through
     * {@link #getLoadedPlaylist()}.
     *
     * <p>While the playlist is being expanded this reference stays intact; it is
     * replaced by the expanded playlist once expansion succeeds.</p>
     */
    private static Playlist loadedPlaylist;

    /**
     * Mirrors the value stored in preferences; broadcastError and the not-loaded broadcast read it
     * to report why something failed.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1588494064_06bbc545ca_PlaylistManager() {
        super("Audioplayer_1588494064_06bbc545ca_PlaylistManager");
    }

    public static String getActionPrefix() {
        return MY_PREFS_ACTION_PREFIX;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent reaches onHandleIntent, which depends on it for every
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /*
        If we're saving the file, don't cancel the loader.
         */
        if (status != PlaylistStatus.SAVING && loader != null) {
            // Only a loader that is running or pending is flagged; the expander below is cancelled
            // whatever the status is.
            if ((loader.isRunning()) || (loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if ((expander.isRunning()) || (expander.isPending())) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind queued work; the cancel intent is still passed to super, and
     * onHandleIntent matches no branch for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }

                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                //Default maximum age is 24 hours
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name sets ERROR_LOADING, and the error broadcast then carries no
                // filename or only the empty one.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // Sets the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING, or leaves
                    // LOADING when the loader reports failure without throwing.
                    final Playlist playlist = handleLoadPlaylist(fileName, maxAgeMillisecs);

                    //Make sure that the load was not cancelled before posting any broadcasts
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            //Broadcast that the playlist was loaded
                            if (null != playlist) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so receivers that call
                                // getLoadedPlaylist get this playlist.
                                loadedPlaylist = playlist;

                                loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id
                                );
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else { //broadcast that it wasn't loaded
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded; for example, a
                            // cache older than the maximum age arrives as STALE.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

    /*
    The playlist to be expanded is already loaded. Read from the arrays of resource
    IDs and expand the playlist. Use other data from the already-loaded playlist.
     */
                final Playlist playlistToExpand = loadedPlaylist;
                if (playlistToExpand != null) {
                    //ID of the playlist being expanded; sent along with error broadcasts
                    String expandedPlaylistId = playlistToExpand.id;

                    Playlist playlist = null;

        /*
        After expanding, the playlist may be saved to the given file; an empty
        file name means don't save.
         */
                    boolean overwriteFile;

                    int arrayResFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int arrayResTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int arrayResDescriptions = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int arrayResTrackTypes = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save flag counts only when the name is not the empty string; a null name
                    // with the flag set still gives true, and savePlaylist then reports
                    // ERROR_SAVING.
                    overwriteFile = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resource work; the early return skips every broadcast
                    // below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            //load the files
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                String[] arrFiles = res.getStringArray(arrayResFiles);
                                String[] arrTitles = res.getStringArray(arrayResTitles);
                                String[] arrDescriptions = res.getStringArray(arrayResDescriptions);
                                String[] trackTypes = res.getStringArray(arrayResTrackTypes);
                                expander.title = playlistToExpand.title;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                expander.description = playlistToExpand.description;
                                expander.initialVolume = playlistToExpand.initialVolume;
                                playlist = expander.addTracks(arrFiles, arrTitles, arrDescriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked again after building, because a cancel can arrive while addTracks
                    // runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            //Send the playlist to the Audio Service
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                //Broadcast that the playlist was expanded
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on success; a failure
                                // leaves the previously loaded one in place.
                                loadedPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }

                            // When saving, the final status becomes SAVED or ERROR_SAVING rather
                            // than EXPANDED.
                            if (overwriteFile) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, expandedPlaylistId);

                        }
                    }
                } else {
                    // Nothing has been loaded, so there is no playlist id to include in the error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is currently shared; if nothing is loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            }
        }
    }

    /**
     * Wraps the playlist in a new loader stored in the field, so onDestroy sees SAVING and leaves
     * it alone. Success returns early after broadcasting. A null playlist, a null or empty name,
     * or an IOException falls through to ERROR_SAVING; for example, the name "" is still added to
     * the error broadcast because it is not null.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (null != playlist && null != fileName && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, fileName);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException io) {
                io.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Reads the current status field, so callers must call setStatus before this to report the
     * right reason.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) errorIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Returns the currently-loaded playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audioplayer_1588494064_06bbc545ca_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException if the
     * stored string names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = ctx.getSharedPreferences(
                SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(SHARED_PREFS_KEY_STATUS)) {
                String status = sharedPrefs.getString(SHARED_PREFS_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(status);
            }
        }
        return playlistStatus;
    }

    /**
     * Save the status in SharedPrefs so that other components can read it
     * through {@link #readStatus(ContextWrapper)}.
     *
     * @param key
     * @param status
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so a component that calls readStatus right after
                // sees the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Every status change must pass through here to keep the field and the stored preference in
     * step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus(SHARED_PREFS_KEY_STATUS, newStatus);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Loads the file, then treats the cache as fresh when no limit is set or its age lies within
     * the limit. For example, a start of 1,000,000 and a timestamp of 900,000 give an age of
     * 100,000 ms, well under the 24-hour default. A negative age, meaning a timestamp after the
     * start, counts as stale unless the limit is 0 or less.
     */
    private Playlist handleLoadPlaylist(final String fileName, long maxAgeOfCachedPlaylistMillisecs) {
        Playlist ret = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // Taken before load runs, so time spent reading the file does not add to the cache
                // age.
                long startTime = System.currentTimeMillis();
                loader.load(this, fileName);

                if ((loader.isCancelled()) || (loader.hasFailed())) {
                    ret = null;
                } else {
                    long cacheAge = startTime - loader.timestamp;

/*
If no maximum age is given, or the age of the cached file is between 0 and
the maximum age, use the cached version. Otherwise it is stale.
 */
                    if (maxAgeOfCachedPlaylistMillisecs <= 0 ||
                            (cacheAge >= 0 && cacheAge <= maxAgeOfCachedPlaylistMillisecs)) {
                        ret = loader.readPlaylist(this);
                        // The status is FRESH before AudioService is told, so isLoadingOrExpanding
                        // already returns false by then.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(ret);
                    } else {//too old
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fn) {
                setStatus(PlaylistStatus.NOT_FOUND);
                ret = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                ret = null;
            }
        }
        return ret;
    }
}
