/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * while cancel requests are intercepted earlier in onStartCommand on the main thread. Work records
 * a PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can poll it through getStatus and the is... helpers while it runs. Outcomes are announced
 * through LocalBroadcastManager using the action, broadcast and extra names declared below. The
 * static currentPlaylist is the hand-off point: a load stores its result there, an expand reads
 * and replaces it, and a save writes it out, so expand and save depend on an earlier load or a
 * setCurrentPlaylist call.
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

public class Audioplayer_1588494051_0dbfc7e781_PlaylistManager extends IntentService
{
	/**
	 * Names the actions, the broadcasts and the shared preferences file; getActionPrefix exposes
	 * it with a trailing dot, which is the common start of every ACTION_ and BROADCAST_ string
	 * declared here.
	 */
	private static final String PREFIX = "com.mivorio.dev625086.app601991.Audioplayer_1588494051_0dbfc7e781.PlaylistManager";
    /**
     * Extras use this separate prefix, so senders and receivers must take the EXTRA_ constants
     * from here rather than build keys from getActionPrefix.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev625086.app601991.PlaylistManager";

    private static final String ACTION_LOAD   = PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE   = PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED     = PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED      = PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR               = PREFIX + ".broadcast.ERROR";

    private static final String EXTRA_FILENAME                = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID            = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID           = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID      = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS                  = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS       = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID             = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    /** Default maximum age of loaded cached playlist in milliseconds = 24 hours */
    private static final long DEFAULT_MAX_AGE_MS = 86400000;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; nothing here clears it, so later requests handled by the same
     * service instance also see it set.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value saved under "STATUS"; broadcastError and the not-loaded broadcast
     * copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load or save, so onDestroy and onStartCommand, which run on the main
     * thread, can reach whichever loader is active.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives this service instance and stays reachable through
     * getCurrentPlaylist after the worker finishes.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates the service with a named worker thread.
     */
    public Audioplayer_1588494051_0dbfc7e781_PlaylistManager()
    {
        // The name is given to the worker thread that IntentService creates for onHandleIntent.
        super("Audioplayer_1588494051_0dbfc7e781_PlaylistManager");
    }

	/**
	 * Creates an intent that starts this service to load a previously built playlist.
     * @param context The context
	 * @param playlistName Filename of previously built playlist.
	 * @return Intent for load from file operation.
	 */
    static Intent createLoadIntent(Context context, String playlistName)
    {
        // Explicit component intent, so it is delivered to this service; a max age of 0 makes
        // loadPlaylistFile accept the saved file however old it is, instead of the 24-hour default
        // used when the extra is absent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588494051_0dbfc7e781_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a previously saved playlist.
     * @param playlistName Name of playlist to load.
     * @param maxAge Maximum age of the playlist in milliseconds.
     * @return The loaded playlist, or null.
     */
    private Playlist loadPlaylistFile(String playlistName, long maxAge)
    {
        // Stays null when the loader is cancelled or fails, when the file is stale or missing, or
        // on a read error; the caller tells these cases apart by the status and the loader state.
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before load, so the age is measured from when loading began rather than
                // when it finished.
                long now = System.currentTimeMillis();
                loader.load(this, playlistName);
                // A cancelled or failed loader skips reading and leaves the status unchanged,
                // still LOADING as set by onHandleIntent.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;
                    // A maxAge of 0 or less disables the age check; otherwise the age must lie in
                    // 0..maxAge inclusive, so a timestamp later than now counts as stale. Example:
                    // with the 86400000 default, a file saved 172800000 ms ago gives age 172800000
                    // > maxAge, so the status becomes STALE and null is returned.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge))
                    {
                        // Read playlist
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent broadcasts it
                        // to listeners.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                        //noinspection ReturnOfNull
                        return null;
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // ahead of the IOException one to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Gets the current status of loading/expanding/saving playlist etc.
     * @param context Context
     * @return The current playlist status (or UNKNOWN if no status saved in app).
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must use the same file name as saveStatus, which also opens the preferences named
        // PREFIX.
        SharedPreferences prefs = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name; values written by saveStatus come from name(), so they round-trip.
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    /**
     * Returns PREFIX followed by a dot, the common start of every ACTION_ and BROADCAST_ string
     * declared above.
     */
    public static String getActionPrefix()
    {
        return PREFIX + ".";
    }

    /**
     * Sets the current playlist.
     * @param playlist Playlist or null.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // Sets the playlist that a later ACTION_EXPAND or ACTION_SAVE will work on.
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name reports ERROR_SAVING with an error broadcast and
     * writes nothing; otherwise the status moves to SAVING and then to SAVED with a saved
     * broadcast, or to ERROR_SAVING if save throws.
     */
    private void savePlaylist(Playlist lazy, String name)
    {
        if (lazy == null || name == null || "".equals(name))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(name, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared loader field where onDestroy can see it; because the status is
        // SAVING at this point, onDestroy leaves this loader running.
        loader = new Playlist.PlaylistLoader(lazy);
        if (loader != null)
        {
            try
            {
                loader.save(this, name);
                setStatus(PlaylistStatus.SAVED);
                // Also broadcast that the playlist was saved.
                broadcastPlaylistSaved(name);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(name, null);
            }
        }
    }

    /**
     * Sets the current playlist status (and saves into shared prefs for retrieval by main activity).
     * @param newStatus New status.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is set first and then persisted, so a broadcast sent right afterwards already
        // carries the new name in EXTRA_STATUS.
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    /**
     * Broadcasts a successful playlist saved intent.
     */
    private void broadcastPlaylistSaved(String name)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, name);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Save a value in the playlist manager's shared preferences.
     * @param key Key name.
     * @param newValue New value to save.
     */
    private void saveStatus(String key, PlaylistStatus newValue)
    {
        SharedPreferences prefs = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString(key, newValue.name());
                // commit blocks until the value is written, so it is in place before any broadcast
                // that follows.
                ed.commit();
            }
        }
    }

    /**
     * Sends a broadcast notifying listeners of playlist error.
     */
    private void broadcastError(String playlistName, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, e.g. CANCELLED_LOADING or ERROR_EXPANDING,
        // so listeners can tell which step failed.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        // Filename and playlist id are both optional; expand errors send the id, while load and
        // save errors send the filename.
        if (playlistName != null)
            broadcast.putExtra(EXTRA_FILENAME, playlistName);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Gets the current playlist (or null if there is none).
     * @return Current playlist or null.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Checks whether the build-on-demand playlist is expanding.
     * @param context Context
     * @return true of playlist is expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the build-on-demand playlist is loading or expanding.
     * @param context Context
     * @return true of playlist is loading or expanding, false otherwise.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the build-on-demand playlist is either saving or expanding.
     * @param context Context
     * @return true of playlist is either saving or expanding, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent reaches onHandleIntent, since every broadcast sent by this
        // class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is not interrupted; otherwise a running or pending loader is marked
        // cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isRunning() || loader.isPending()))
            {
                // Cancel playlist loading but leave saving alone
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the current status is.
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

	@Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is set at once so pollers see the request before the file is opened or
                // the filename is checked.
                setStatus(PlaylistStatus.LOADING);
                final String filename       = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to 24 hours; intents built by createLoadIntent pass
                // 0, which disables the age check.
                final long   maxAgeMs       = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MS);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylistFile(filename, maxAgeMs);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is still reported as CANCELLED_LOADING and is not made current.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            // Tell all listeners that playlist has been loaded
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sending, so a receiver calling getCurrentPlaylist
                            // gets this playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // Something went wrong - send broadcast
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status holds whatever loadPlaylistFile left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader failed without throwing.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist left by an earlier load or setCurrentPlaylist;
                // with none, the request ends in ERROR_EXPANDING with neither filename nor id.
                Playlist original = currentPlaylist;
                if (original != null)
                {
                    String originalPlaylistId = original.id;
                    Resources resources = getResources();
                    Playlist result = null;
                    // All four ids must name string arrays; 0, the default when an extra is
                    // absent, is not a valid resource id, and getStringArray throws
                    // Resources.NotFoundException for it.
                    final int    filesResId       = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int    titlesResId      = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int    descriptionsResId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int    trackTypesResId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename         = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename; a null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point ends the request here, before any
                    // resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    }
                    else if (resources != null)
                    {
                        expander = new Playlist.PlaylistExpander(original.id, original.title);
                        if (expander != null)
                        {
                            // Get string resources
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Perform expansion
                            expander.folder = original.folder;
                            expander.files = original.files;
                            expander.titles = original.titles;
                            expander.descriptions = original.descriptions;
                            result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel during expansion takes precedence over a built result, which is
                    // then discarded.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                    else if (result != null)
                    {
                        // The status reaches preferences before AudioService and the broadcast
                        // listeners hear of the result.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notify the audio service that the playlist was expanded
                        AudioService.onPlaylistExpanded(result);
                        if (result != null)
                        {
                            // Tell all listeners that playlist has been expanded
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers reading
                            // getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = result;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding)
                        {
                            // Runs after the expanded broadcast, so the status moves on from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(result, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again when its input is valid; a null currentPlaylist
                // or a missing filename gives ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
	}

    /**
     * Handles cancel requests immediately, before they are queued for onHandleIntent.
     * @param intent Intent
     * @param flags Flags
     * @param startId ID
     * @return Value returned by the base class onStartCommand function.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each start request arrives, so a cancel takes effect while an
        // earlier intent is still being handled in onHandleIntent.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Set the cancelled flag
                cancelled = true;
                // Also cancel the current loader and expander
                if (loader != null)
                {
                    // Sets the state directly, as onDestroy does; the worker sees it through
                    // loader.isCancelled once loadPlaylistFile returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // The cancel intent is still handed to the base class below, which queues it like
                // any other, so it reaches the empty CANCEL branch of onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
