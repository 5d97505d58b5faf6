/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome through in-process local broadcasts. Callers start it with the ACTION_* intents.
 * onStartCommand sees every start request first, on the main thread, and acts on CANCEL at once,
 * while onHandleIntent takes the other requests one at a time in arrival order. Each step records
 * a PlaylistStatus both in the status field and in private SharedPreferences, so readStatus and
 * the is* checks can be asked from any ContextWrapper. The last loaded or expanded playlist is
 * kept in the static currentPlaylist; EXPAND builds on it and SAVE writes it out.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1588494051_c2715cac70_PlaylistManager extends IntentService {
    /**
     * Requests are told apart only by these action strings, which onHandleIntent and
     * onStartCommand compare with equals.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev625086.app601991" + "." + "Audioplayer_1588494051_c2715cac70" + "."
            + "PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev625086.app601991" + "."
            + "Audioplayer_1588494051_c2715cac70" + "." + "PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev625086.app601991" + "."
            + "Audioplayer_1588494051_c2715cac70" + "." + "PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev625086.app601991" + "."
            + "Audioplayer_1588494051_c2715cac70" + "." + "PlaylistManager.action.CANCEL";
    /**
     * Every broadcast sent with these actions also carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev625086.app601991" + "."
            + "Audioplayer_1588494051_c2715cac70" + "." + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev625086.app601991" + "."
            + "Audioplayer_1588494051_c2715cac70" + "." + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev625086.app601991" + "."
            + "Audioplayer_1588494051_c2715cac70" + "." + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev625086.app601991" + "."
            + "Audioplayer_1588494051_c2715cac70" + "." + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev625086.app601991" + "."
            + "Audioplayer_1588494051_c2715cac70" + "." + "PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys lack the class-name segment the action keys have; FILENAME appears in both
     * requests and broadcasts, while PLAYLIST_ID and STATUS appear only in broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev625086.app601991" + "."
            + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev625086.app601991" + "."
            + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev625086.app601991" + "."
            + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev625086.app601991" + "."
            + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev625086.app601991" + "."
            + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev625086.app601991" + "."
            + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev625086.app601991" + "."
            + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev625086.app601991" + "."
            + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev625086.app601991"
            + "." + "PlaylistManager.extra.STATUS";
    /**
     * Name of the private preferences file that holds the persisted status under the key STATUS.
     */
    private static final String PREFERENCES_KEY = "com.mivorio.dev625086.app601991" + "."
            + "Audioplayer_1588494051_c2715cac70" + "." + "PlaylistManager";
    private static final String PREFERENCES_KEY_STATUS = "STATUS";
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, used as the max age only when a LOAD intent
     * has no MAX_AGE extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000l * 60l * 60l * 24l;
    /**
     * These fields are volatile because onStartCommand and onDestroy read or change them on the
     * main thread while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL and never reset, so afterwards every LOAD in this service instance ends
     * as CANCELLED_LOADING, and every EXPAND that has a current playlist stops before building.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so this intent reads the
     * playlist however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String m3uFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588494051_c2715cac70_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, m3uFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file loads uncancelled and unfailed and is within
     * maxAgeMillisecs. Otherwise it returns null and leaves the status at STALE, NOT_FOUND or
     * ERROR_LOADING; a cancelled or failed loader leaves whatever the caller set. The loader is
     * kept in the field so that a CANCEL or onDestroy can mark it cancelled.
     */
    private Playlist loadPlaylist(String m3uFilename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load() so the time spent reading does not count toward the
                // playlist's age.
                long loadTime = System.currentTimeMillis();
                loader.load(this, m3uFilename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a max age of 86,400,000, a file stamped 90,000,000 ms before
                    // loadTime is STALE, and so is a timestamp later than loadTime, since that
                    // gives a negative age.
                    long ageMillisecs = loadTime - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. storeStatus writes name(), which valueOf
     * maps back to the constant; a stored string that names no constant would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCES_KEY_STATUS)) {
            String statusString = prefs.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    public static String getPackagePrefix() {
        return PREFERENCES_KEY + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves through a new PlaylistLoader that wraps the playlist. A null playlist, or a null or
     * empty file name, skips the save and goes straight to ERROR_SAVING with an error broadcast.
     * On success the status ends as SAVED and PLAYLIST_SAVED is sent with the file name; an
     * IOException ends as ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String m3uFilename) {
        boolean error = false;
        boolean saved = false;

        if (playlist != null && m3uFilename != null && !"".equals(m3uFilename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, m3uFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(m3uFilename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        } else {
            error = true;
        }
        if (!saved && error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(m3uFilename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the persisted copy move together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREFERENCES_KEY_STATUS, status);
    }

    private void broadcastSaved(String m3uFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, m3uFilename);
        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus right after setStatus returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, such as ERROR_SAVING or CANCELLED_LOADING; the file name
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String m3uFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (m3uFilename != null) {
            intent.putExtra(EXTRA_FILENAME, m3uFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The static checks read the persisted status, not the field, so they need no service
     * instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, so both checks are true
        // while an expansion runs.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audioplayer_1588494051_c2715cac70_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1588494051_c2715cac70_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish; any other running or pending loader is marked
        // CANCELLED by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread. Each branch first sets an in-progress status, then sets a
        // final status and sends a broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String m3uFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sends 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                boolean error = false;

                // A missing or empty file name never reaches the loader; the cancel check below is
                // skipped and the result is ERROR_LOADING.
                if (m3uFilename == null || "".equals(m3uFilename)) {
                    error = true;
                } else {
                    playlist = loadPlaylist(m3uFilename, maxAgeMillisecs);
                }
                // Cancellation beats every other outcome, even when a playlist was read. That
                // covers a CANCEL seen by onStartCommand, a cancelled loader, or an expander left
                // cancelled by an earlier EXPAND, and each ends as CANCELLED_LOADING.
                if (!error && (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(m3uFilename, null);
                } else if (error) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(m3uFilename, null);
                } else {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, m3uFilename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        // A null playlist here comes from STALE, NOT_FOUND, ERROR_LOADING or a
                        // failed loader, and the current status name is sent along.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, m3uFilename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                // Expansion builds on the playlist from the last LOAD or EXPAND, or from
                // setCurrentPlaylist; with none, it ends as ERROR_EXPANDING and an error broadcast
                // with no id.
                Playlist originalPlaylist = currentPlaylist;
                String originalPlaylistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String m3uFilename = null;
                boolean savePlaylist = false;
                String[] files = null;
                String[] titles = null;
                String[] descs = null;
                String[] types = null;

                if (originalPlaylist != null) {
                    originalPlaylistId = originalPlaylist.id;
                    // Each resource extra defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that names no string-array resource, 0
                    // included.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    m3uFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test when the save flag is set; savePlaylist
                    // then rejects it and reports ERROR_SAVING after the EXPANDED broadcast.
                    savePlaylist = ! "".equals(m3uFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander takes the original id and title in its constructor and
                            // the description, album, artist and image url as fields, then builds
                            // the result from the four resource arrays passed to addTracks.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id,
                                    originalPlaylist.title);
                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descs = resources.getStringArray(descriptionsResId);
                                types = resources.getStringArray(trackTypesResId);
                                expander.description = originalPlaylist.description;
                                expander.album = originalPlaylist.album;
                                expander.artist = originalPlaylist.artist;
                                expander.imageUrl = originalPlaylist.imageUrl;
                                expandedPlaylist = expander.addTracks(files, titles, descs, types).build();
                            }
                        }
                    }

                    // A cancel from onStartCommand or onDestroy during addTracks or build shows up
                    // here and is reported with the original playlist id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent notifyIntent = new Intent();
                            notifyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(notifyIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so PLAYLIST_EXPANDED goes out
                        // before PLAYLIST_SAVED or the save error, and the status moves from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, m3uFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Whatever currentPlaylist holds is saved; when it is null, savePlaylist reports
                // ERROR_SAVING.
                String m3uFilename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, m3uFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start request before super queues it, so a CANCEL takes
        // effect while onHandleIntent is still busy instead of waiting its turn.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the system to stop the service, which leads to onDestroy; the
                // CANCEL intent is still handed to super below.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
