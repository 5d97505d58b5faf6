/*
 * Each request runs on the service's worker thread and records its progress as a PlaylistStatus,
 * both in a field and in private SharedPreferences, so other components can read it through the
 * static getStatus helpers. Outcomes go out as local broadcasts (loaded, not loaded, expanded,
 * saved or error) carrying the filename, the playlist id or the status name. The working playlist
 * lives in a static field: a successful load or expand replaces it, and expand and save read it.
 * Cancel requests are handled in onStartCommand on the main thread by flagging the service and the
 * active loader or expander, so a job already running can observe them.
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

// Worker service that loads, expands and saves a playlist off the UI thread
public class Audioplayer_1588494064_0996a01c04_PlaylistManager extends IntentService {
    /**
     * Actions share this prefix, which getActionPrefix exposes; the broadcast actions extend it
     * with "broadcast.".
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_0996a01c04.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    private static final String EXTRA_PREFIX = "com.mivorio.dev625086.app601991.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Once set, this flag is never reset, so any later load or expand handled by the same service
     * instance also ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the persisted status; it supplies the EXTRA_STATUS value in broadcasts and the
     * SAVING check in onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * 86,400,000 ms is the load age limit used only when the intent has no EXTRA_MAX_AGE_MILLISECS
     * extra.
     */
    private static final long MILLISECS_IN_A_DAY = 24 * 60 * 60 * 1000;
    private static final String PREF_STATUS = "STATUS";
    private static final String PREF_FILE = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_0996a01c04.PlaylistManager";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * Static, so it outlives any one service instance.
     */
    private static Playlist loadedPlaylist;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }
    /**
     * These helpers read the persisted status, so callers only need a context, not a bound
     * service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Yields UNKNOWN when no status has been stored; a stored name that is not an enum constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus p = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String s = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            p = PlaylistStatus.valueOf(s);
        }
        return p;
    }
    /**
     * The field is updated before the preference, so broadcasts built afterwards carry the new
     * status.
     */
    private void setStatus(PlaylistStatus p) {
        this.status = p;
        writeStatus(PREF_STATUS, p);
    }
    private void writeStatus(String statusName, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusName, status.name());
                // commit writes synchronously on the calling thread, which here is normally the
                // worker thread.
                editor.commit();
            } //if
        } //if

    } //writeStatus

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1588494064_0996a01c04_PlaylistManager() {
        super("Audioplayer_1588494064_0996a01c04_PlaylistManager");
    }
    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1588494064_0996a01c04_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
    /**
     * Runs on the main thread for every start, so a cancel takes effect while the worker is still
     * busy; super then queues the cancel intent too, which onHandleIntent ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Returns null for every outcome except a fresh read; the status tells the cases apart.
     * Example: with maxAge 86,400,000 and a file timestamp 90,000,000 ms before now, diff exceeds
     * the limit and the status becomes STALE; a timestamp in the future gives a negative diff and
     * is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {

                // Taken before load so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // When the loader was cancelled or failed, no status is set here, so it stays
                // LOADING as set by onHandleIntent.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long lastModified = playlistLoader.timestamp;
                    long diff = now - lastModified;
                    if (maxAgeMillisecs <= 0 || (diff >= 0 && diff <= maxAgeMillisecs)) {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } //if

            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            } //catch
        } //if

        return playlist;
    } //loadPlaylist
    /**
     * The reason is carried by the current status; filename and id are added only when known.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    } //sendErrorBroadcast
    @Override
    public void onCreate() {
        super.onCreate();
        // Every send helper uses this, so broadcasts depend on onCreate having run.
        broadcaster = LocalBroadcastManager.getInstance(this);
    } //onCreate
    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * While the status is SAVING the loader, which savePlaylist created, is not marked cancelled;
     * a pending or running expander is cancelled either way.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        } //if
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    } //onDestroy
    /**
     * Intents arrive here one at a time on the worker thread, in the order they were started.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sets this extra to 0, so the one-day default applies
                // only to intents built elsewhere.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_A_DAY);
                // An empty or missing filename fails before any loader is created, leaving the
                // previous loader in place.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.sendErrorBroadcast(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // All three cancel sources are checked, including an expander left over from an
                // earlier expand in this instance.
                if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces the shared playlist; a null result keeps
                        // the previous one.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    } //else
                } else {
                    // Even if a playlist was read and AudioService notified, the shared playlist
                    // is not replaced and an error goes out.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.sendErrorBroadcast(filename, null);
                } //else
            } //if
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                Playlist unexpanded = loadedPlaylist;
                if (unexpanded != null) {
                    String playlistId = unexpanded.id;
                    // Callers must supply all four array resource ids; the default 0 is not a
                    // valid resource id, and getStringArray would throw.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test and reaches savePlaylist, which then
                    // reports ERROR_SAVING; an empty one skips the save.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    // Cancellation is checked once before building; a cancel that arrives later is
                    // seen through the expander below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendErrorBroadcast(null, unexpanded.id);
                        return;
                    } //if
                    else if (unexpanded != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander copies the unexpanded playlist's metadata and takes its
                            // tracks from the four arrays.
                            playlistExpander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                playlistExpander.description = unexpanded.description;
                                playlistExpander.imageUrl = unexpanded.imageUrl;
                                playlistExpander.author = unexpanded.author;
                                playlistExpander.source = unexpanded.source;
                                expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            } //if
                        } //if
                    } //else
                    // A cancelled expander wins over a built result, so the shared playlist is
                    // left unexpanded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendErrorBroadcast(null, playlistId);
                    } else if (expanded != null) {
                        // The steps are: status, AudioService, shared playlist, broadcast, then
                        // the optional save, which moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        if (save) {
                            this.savePlaylist(expanded, filename);
                        } //if
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.sendErrorBroadcast(null, playlistId);
                    } //else
                } else {
                    // No playlist has been loaded, so the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendErrorBroadcast(null, null);
                } //else
            } //else
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is currently shared; if none is loaded, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(playlist, filename);
            } //else
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is done in onStartCommand
            }
        } //if

    }
    /**
     * Replaces playlistLoader with one wrapping the playlist, so cancel and onDestroy act on the
     * save; err starts true so every path that misses the success line ends in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean err = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    this.sendSavedBroadcast(filename);
                    err = false;
                } catch (IOException io) {
                    io.printStackTrace();
                }
            } //if
        } //if
        // Covers a null playlist, a null or empty filename and an IOException during save alike.
        if (err) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.sendErrorBroadcast(filename, null);
        } //if
    }
} //class Audioplayer_1588494064_0996a01c04_PlaylistManager
