/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread and
 * reports results as local broadcasts. Each step records a PlaylistStatus in a field and in
 * private SharedPreferences, so other components can check progress through the static getStatus
 * and is* helpers without binding to the service. The loaded or expanded playlist lives in a
 * static field shared across service instances. EXPAND builds on that playlist, so a LOAD or
 * setCurrentPlaylist must come first. Cancel requests are caught in onStartCommand on the main
 * thread, and onDestroy cancels any loader or expander still pending or running.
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

public class Audioplayer_1588494051_c7d9810df3_PlaylistManager extends IntentService {

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives one service instance: an IntentService stops once its queue is empty,
     * and a later EXPAND or SAVE still finds the playlist here.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Set only by a CANCEL intent and never cleared, so any LOAD or EXPAND this instance handles
     * after that ends with a cancelled status once it reaches the check.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1588494051_c7d9810df3_PlaylistManager() {
        super("Audioplayer_1588494051_c7d9810df3_PlaylistManager");
    }

    /**
     * Passing 0 as the max age makes loadPlaylist accept the file whatever its timestamp, unlike
     * the one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String location) {
        Intent intent = new Intent("com.mivorio.dev625086.app601991.Audioplayer_1588494051_c7d9810df3.PlaylistManager.action.LOAD", null, context, Audioplayer_1588494051_c7d9810df3_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", location);
        //0 disables the age check
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the header first and reads the whole playlist only if its age passes the check; on
     * success it also hands the playlist to AudioService. Returns null on staleness, a missing
     * file or an I/O error, with the reason left in the status. If the loader reports cancellation
     * or failure without throwing, no status is set here and LOADING remains.
     */
    private Playlist loadPlaylist(String location, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before the header load so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();

                //Get the file header
                playlistFile.load(this, location);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    //Calculate the age of the file
                    long age = now - playlistFile.timestamp;
                    // Example: with the one-day limit of 86400000 ms, a file stamped two hours ago
                    // has age 7200000 and is read. A file stamped 25 hours ago, or one with a
                    // future timestamp (negative age), becomes STALE. A limit of 0 or less skips
                    // the check.
                    if (maxAgeMilliSecs <= 0L || (age >= 0L && age <= maxAgeMilliSecs)) {
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so receivers can tell it apart from a read
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the stored copy rather than the field, so it works from any component with a context
     * even when no service instance is running; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String statusText;
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev625086.app601991.Audioplayer_1588494051_c7d9810df3.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            statusText = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusText);
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev625086.app601991.Audioplayer_1588494051_c7d9810df3.PlaylistManager.";
    }

    /**
     * Sets the playlist that EXPAND and SAVE work on without going through a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty location is rejected up front with ERROR_SAVING and an
     * error broadcast. Otherwise the file is written and PLAYLIST_SAVED is broadcast, or
     * ERROR_SAVING if the write throws.
     */
    private void savePlaylist(Playlist playlist, String location) {
        if (playlist == null || location == null || "".equals(location)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(location, null);
        } else {
            // SAVING is the status onDestroy checks so that it leaves this loader running during a
            // write.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, location);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(location);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(location, null);
                }
            }
        }
    }

    /**
     * Keeps the field and the stored copy in step: the field feeds broadcastError and onDestroy,
     * the stored copy feeds getStatus and the is* helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String location) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev625086.app601991.Audioplayer_1588494051_c7d9810df3.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", location);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev625086.app601991.Audioplayer_1588494051_c7d9810df3.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor == null)
                return;
            editor.putString(key, status.name());
            // commit blocks until the preferences are written; every caller here runs on the
            // worker thread, so the main thread is not held.
            editor.commit();
        }
    }

    /**
     * The STATUS extra comes from the field, so callers set the status first to report the right
     * cause; location and playlist id are added only when non-null.
     */
    private void broadcastError(String location, String playlistHash) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev625086.app601991.Audioplayer_1588494051_c7d9810df3.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.STATUS", status.name());
        if (location != null)
            intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", location);
        if (playlistHash != null)
            intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.PLAYLIST_ID", playlistHash);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers see only the last stored status, which stays until the next setStatus call.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean answer = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING)
            answer = true;
        return answer;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean answer = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            answer = true;
        return answer;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean answer = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
            answer = true;
        return answer;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every broadcast helper sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while SAVING, so a write in progress is not cut short; an
        // expander still pending or running is cancelled either way.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
            playlistBuilder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one after another on a single worker thread, so the actions never
        // overlap.
        if (intent != null) {
            final String action = intent.getAction();
            String location;
            if ("com.mivorio.dev625086.app601991.Audioplayer_1588494051_c7d9810df3.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename check, so the is* helpers see the request
                // as soon as it starts.
                setStatus(PlaylistStatus.LOADING);
                location = intent.getStringExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME");
                // Without the extra, the limit defaults to 86400000 ms, which is one day.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (location == null || "".equals(location)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(location, null);
                } else {
                    Playlist playlist = loadPlaylist(location, maxAgeMillis);
                    // A cancel overrides the result: even a playlist read successfully is not
                    // stored or announced as loaded, although loadPlaylist has already passed it
                    // to AudioService.
                    if (cancelled || ((playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(location, null);
                    } else {
                        // A null result covers stale, missing and unreadable files; the STATUS
                        // extra tells receivers which.
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev625086.app601991.Audioplayer_1588494051_c7d9810df3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", location);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev625086.app601991.Audioplayer_1588494051_c7d9810df3.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers calling getCurrentPlaylist
                            // get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", location);
                            broadcastIntent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494051_c7d9810df3.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion adds tracks to the shared playlist; without one there is nothing to
                // build on.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The id is captured now so that the error broadcasts below can name the
                    // playlist even when expansion fails.
                    String newPlaylistId = currentPlaylist.id;
                    // Each extra names a string-array resource, and the four arrays are passed to
                    // addTracks together.
                    int filesResId = intent.getIntExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off; a null one does not, and savePlaylist
                    // then reports ERROR_SAVING.
                    boolean saveAfterExpand = ("".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistBuilder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Settings, player state, options and extras are carried over from
                                // the current playlist, so the expanded playlist keeps them and
                                // only gains tracks.
                                playlistBuilder.settings = currentPlaylist.settings;
                                playlistBuilder.playerState = currentPlaylist.playerState;
                                playlistBuilder.options = currentPlaylist.options;
                                playlistBuilder.extras = currentPlaylist.extras;
                                playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel from onStartCommand or onDestroy during
                    // addTracks is reported as cancelled rather than as an error.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, newPlaylistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, newPlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist; the static
                        // field is replaced just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev625086.app601991.Audioplayer_1588494051_c7d9810df3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1588494051_c7d9810df3_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after EXPANDED is broadcast, so the status then moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpand)
                            savePlaylist(playlist, filename);
                    }
                }
            } else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494051_c7d9810df3.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is currently shared, normally the last one loaded,
                // expanded or set.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494051_c7d9810df3.PlaylistManager.action.CANCEL".equals(action)) {
                //Cancel requests are handled in onStartCommand
            }
        }
    }

    //Override to handle cancel requests
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so this reaches
            // a load or expansion already running on the worker thread instead of waiting behind
            // it.
            if ("com.mivorio.dev625086.app601991.Audioplayer_1588494051_c7d9810df3.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistBuilder != null)
                    playlistBuilder.cancel();
                // Stopping the service leads to onDestroy, which repeats the cancellation for
                // anything still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
