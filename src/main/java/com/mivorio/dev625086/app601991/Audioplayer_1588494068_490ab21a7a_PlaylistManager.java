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
 * An {@link IntentService} subclass for handling asynchronous playlist requests in
 * a service on a separate handler thread.
 * <p/>
 * {@link #buildLoadIntent(Context, String)} returns an intent to execute
 * {@link #ACTION_LOAD} to load a playlist.
 * {@link #ACTION_SAVE}, {@link #ACTION_EXPAND} and {@link #ACTION_CANCEL} save, expand
 * or cancel operations on the current playlist.
 * <p/>
 * To handle the completion of all actions, the caller must register a local receiver
 * that reacts to the following broadcast actions:
 * {@link #BROADCAST_PLAYLIST_LOADED} identifies the loaded Playlist
 * {@link #BROADCAST_PLAYLIST_NOT_LOADED} returns a {@link PlaylistStatus}
 * code identifying the cause of failure
 * {@link #BROADCAST_PLAYLIST_SAVED}
 * {@link #BROADCAST_PLAYLIST_EXPANDED} identifies the expanded Playlist
 * {@link #BROADCAST_PLAYLIST_ERROR} returns a {@link PlaylistStatus}
 * code identifying the cause of failure
 * <p/>
 * The status of the most recent operation is kept in shared preferences and can be read with
 * {@link #readStatus(ContextWrapper)}.
 */
public class Audioplayer_1588494068_490ab21a7a_PlaylistManager extends IntentService
{
    /**
     * Load the given playlist. Parameters:
     * <ul>
     *   <li>PlaylistManager.EXTRA_FILENAME: The file containing the playlist</li>
     *   <li>PlaylistManager.EXTRA_MAX_AGE: A long value containing the maximum age in milliseconds
     *   of the stored playlist. An older playlist is reported as STALE and not loaded.
     *   A value of 0 or less disables this check.</li>
     * </ul>
     */
    public static final String ACTION_LOAD = "com.mivorio.dev625086.app601991.Audioplayer_1588494068_490ab21a7a.PlaylistManager.action.LOAD"; //$NON-NLS-1$

    /**
     * Save the currently loaded playlist to the named file.
     * Parameters:
     * <ul>
     *   <li>PlaylistManager.EXTRA_FILENAME: The file where the playlist is to be stored.</li>
     * </ul>
     */
    public static final String ACTION_SAVE = "com.mivorio.dev625086.app601991.Audioplayer_1588494068_490ab21a7a.PlaylistManager.action.SAVE"; //$NON-NLS-1$

    /**
     * Expand the current playlist. Obtain the parameters specifying the location of the data to be
     * expanded into the playlist in the intent's extra data using the following keys:
     * <ul>
     *   <li>EXTRA_FILES_RES_ID: an int representing an array of filenames in res/values</li>
     *   <li>EXTRA_TITLES_RES_ID: an int representing an array of titles in res/values</li>
     *   <li>EXTRA_DESCRIPTIONS_RES_ID: an int representing an array of descriptions in res/values</li>
     *   <li>EXTRA_TRACK_TYPES_RES_ID: an int representing an array of TrackTypes in res/values</li>
     * </ul>
     * To save the expanded playlist, the parameter EXTRA_SAVE_AFTER_EXPANDING must be set to true
     * and EXTRA_FILENAME must name the file.
     */
    public static final String ACTION_EXPAND = "com.mivorio.dev625086.app601991.Audioplayer_1588494068_490ab21a7a.PlaylistManager.action.EXPAND"; //$NON-NLS-1$

    /**
     * Cancels ongoing loading, saving or expanding operations and stops the service.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev625086.app601991.Audioplayer_1588494068_490ab21a7a.PlaylistManager.action.CANCEL"; //$NON-NLS-1$

    public static final String EXTRA_FILENAME                  = "com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID              = "com.mivorio.dev625086.app601991.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID             = "com.mivorio.dev625086.app601991.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID       = "com.mivorio.dev625086.app601991.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID        = "com.mivorio.dev625086.app601991.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING      = "com.mivorio.dev625086.app601991.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE                   = "com.mivorio.dev625086.app601991.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID               = "com.mivorio.dev625086.app601991.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS                    = "com.mivorio.dev625086.app601991.PlaylistManager.extra.STATUS";

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. ACTION_LOAD uses it only when the
     * intent has no EXTRA_MAX_AGE.
     */
    private static final long        DEFAULT_RESAVE_AGE          = 86400000L;
    private static final PlaylistStatus   DEFAULT_PLAYLIST_STATUS   = PlaylistStatus.UNKNOWN;

    /**
     * Broadcast after a playlist was loaded, with EXTRA_FILENAME and EXTRA_PLAYLIST_ID
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev625086.app601991.Audioplayer_1588494068_490ab21a7a.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$

    /**
     * Broadcast after a playlist was saved, with EXTRA_FILENAME
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev625086.app601991.Audioplayer_1588494068_490ab21a7a.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$

    /**
     * Broadcast after a playlist was expanded, with EXTRA_PLAYLIST_ID
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev625086.app601991.Audioplayer_1588494068_490ab21a7a.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev625086.app601991.Audioplayer_1588494068_490ab21a7a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev625086.app601991.Audioplayer_1588494068_490ab21a7a.PlaylistManager.broadcast.ERROR";

    // the last loaded or built playlist
    private static Playlist      currentPlaylist;

    /** maintains the status of the most recent Playlist operation */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The loader that is loading or saving the current playlist */
    private volatile Playlist.PlaylistLoader         loader;

    /** The builder which is building the current playlist */
    private volatile Playlist.PlaylistExpander       builder;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, so it is volatile.
     * Nothing here clears it, so once set it holds for the rest of this instance.
     */
    private volatile boolean                cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1588494068_490ab21a7a_PlaylistManager()
    {
        super("Audioplayer_1588494068_490ab21a7a_PlaylistManager");
    }

    /**
     * Every ACTION_* and BROADCAST_* string begins with this prefix, for example ACTION_LOAD is
     * this prefix plus "action.LOAD". The EXTRA_* keys do not share it.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev625086.app601991.Audioplayer_1588494068_490ab21a7a" + ".PlaylistManager.";
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is writing, with status SAVING, is not flagged as cancelled, so a save in
        // progress is left to finish. Any pending or running builder is always cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning())
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (builder != null)
        {
            if (builder.isPending() || builder.isRunning())
            {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect even
     * while onHandleIntent is busy with an earlier intent. After stopSelf, intents still queued
     * behind it are dropped.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null))
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null)
                {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and it reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if ((intent != null))
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent. buildLoadIntent always sends 0,
                // which means no age limit.
                long expirationInMilliseconds = intent
                        .getLongExtra(EXTRA_MAX_AGE, DEFAULT_RESAVE_AGE);
                // A missing or empty name fails before any loader is created. A null name is left
                // out of the error broadcast.
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, expirationInMilliseconds);
                // Checked after loading, so a playlist read before the cancel is thrown away and
                // currentPlaylist keeps its old value. A builder cancelled in an earlier expand on
                // this instance also counts here.
                if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static is replaced before the broadcast goes out, so receivers
                        // calling getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // The status set by loadPlaylist explains the failure: STALE, NOT_FOUND or
                    // ERROR_LOADING. If open only reported failure without throwing, the status is
                    // still LOADING.
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);

                }

            } else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // This local hides the static field. The static itself is only replaced at the
                // assignment below.
                Playlist currentPlaylist = getCurrentPlaylist();
                String playlistId = null;
                if (currentPlaylist != null)
                {
                    playlistId = currentPlaylist.id;
                    // An absent id defaults to 0. All four ids must name string-array resources,
                    // because getStringArray throws Resources.NotFoundException for an unknown id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing filename still passes this test.
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpansion =
                            !("".equals(filename))
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = expandPlaylist(currentPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    if (builder != null && builder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (newPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null)
                        {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers read the expanded playlist.
                            Audioplayer_1588494068_490ab21a7a_PlaylistManager.currentPlaylist = newPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // Saving comes after the EXPANDED broadcast, so receivers get that first
                        // and then SAVED or ERROR.
                        if (saveAfterExpansion)
                        {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action))
            {
                // onDestroy reads SAVING and then leaves the loader's state alone.
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * This is an explicit intent for this service.
     */
    static Intent buildLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1588494068_490ab21a7a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // no age check: the playlist is never treated as stale
        long expirationInMilliseconds = 0L;
        intent.putExtra(EXTRA_MAX_AGE,
                expirationInMilliseconds);
        return intent;
    }

    /**
     * Load a playlist from the given file.
     *
     * @param file filename
     * @param expirationInMilliseconds maximum age of the stored playlist, 0 or less for no limit
     * @return the loaded Playlist or null if it is stale, missing, cancelled or there is an error.
     */
    private Playlist loadPlaylist(String file, long expirationInMilliseconds)
    {
        Playlist newPlaylist = null;

        // Stored in the field so onStartCommand and onDestroy can flag this load as cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before open, so the time spent opening does not add to the age.
                long now = System.currentTimeMillis();
                loader.load(this, file);
                if (loader.isCancelled() || loader.hasFailed())
                {
                    // nothing to read
                } else {
                    // Example: with a limit of 86,400,000 and a file stamped 90,000,000 ms ago,
                    // the file is stale. A timestamp in the future gives a negative age and is
                    // also stale. A limit of 0 or less skips the check.
                    long age = now - loader.timestamp;
                    if (expirationInMilliseconds > 0
                            && (age < 0 || age > expirationInMilliseconds))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    newPlaylist = loader.readPlaylist(this);
                    // FRESH is set only after read returns without throwing.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(newPlaylist);
                }
            } catch (FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Save the given playlist to the given file. Without a playlist or a file name, or if
     * writing fails, an error is broadcast.
     * @param playlist A currently loaded Playlist
     * @param file the file name to save to
     */
    private void savePlaylist(Playlist playlist, String file)
    {
        // We need a track and a filename
        if ((playlist == null) || (file == null || "".equals(file)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces any load loader in the field, so a later cancel or onDestroy targets
            // the write instead.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            } else
            {
                try
                {
                    loader.save(this, file);
                    setStatus(PlaylistStatus.SAVED);
                    // The status is stored before broadcasting, so a receiver calling readStatus
                    // already sees SAVED.
                    broadcastPlaylistSaved(file);
                } catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(file, null);
                }
            }
        }
    }

    /**
     * Set the current status of playlist operations and save it in preferences.
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field and the preference are written together. commit() writes synchronously, so
        // callers read the stored value once this returns.
        this.status = status;
        writeStatusPref("STATUS", status);
    }

    private void writeStatusPref(String key, PlaylistStatus status)
    {
        // The preferences name must match the one in readStatus, or status reads find nothing.
        SharedPreferences statusPrefs = getSharedPreferences("com.mivorio.dev625086.app601991.Audioplayer_1588494068_490ab21a7a.PlaylistManager", Context.MODE_PRIVATE);
        if (statusPrefs != null)
        {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast the fact that a playlist was saved together with the
     * filename
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * EXTRA_STATUS comes from the current field, so setStatus must run before this. Filename and
     * id extras are only added when non-null.
     */
    private void broadcastError(String filename, String id)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null)
        {
            i.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(i);
    }

    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId,
            int descriptionsResId, int trackTypesResId)
    {
        Playlist expandedPlaylist = null;

        // The flag is checked once before building, and this path sends its own error broadcast.
        if (cancelled)
        {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return expandedPlaylist;
        }

        Resources r = getResources();
        if (r != null)
        {
            // Stored in the field before building so a cancel can reach it. Album, artist, artwork
            // and genre are copied from the source playlist.
            builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (builder != null)
            {
                String fileNames[] = r.getStringArray(filesResId);
                String titles[] = r.getStringArray(titlesResId);
                String descriptions[] = r.getStringArray(descriptionsResId);
                String trackTypes[] = r.getStringArray(trackTypesResId);
                builder.album = playlist.album;
                builder.artist = playlist.artist;
                builder.imageUrl = playlist.imageUrl;
                builder.genre = playlist.genre;
                expandedPlaylist = builder.addTracks(fileNames, titles, descriptions, trackTypes).build();
            }
        }
        return expandedPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored. It reflects the last status written, even
     * after the service has stopped.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        PlaylistStatus status = DEFAULT_PLAYLIST_STATUS;
        SharedPreferences statusPrefs = wrapper.getSharedPreferences("com.mivorio.dev625086.app601991.Audioplayer_1588494068_490ab21a7a.PlaylistManager", Context.MODE_PRIVATE);
        if (statusPrefs != null)
        {
            if (statusPrefs.contains("STATUS"))
            {
                String name = statusPrefs.getString("STATUS", DEFAULT_PLAYLIST_STATUS.name());
                // valueOf throws IllegalArgumentException if the stored name is not a current
                // PlaylistStatus constant, so renaming a constant breaks stored values.
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    /**
     * A static, so it outlives any single service instance for as long as the process runs.
     */
    static Playlist getCurrentPlaylist()
    {
        return Audioplayer_1588494068_490ab21a7a_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Audioplayer_1588494068_490ab21a7a_PlaylistManager.currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both report true during
     * an expand.
     */
    static boolean isLoading(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }
}
