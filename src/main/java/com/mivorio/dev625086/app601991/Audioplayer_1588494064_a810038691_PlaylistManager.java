/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. Each
 * job is started by an intent whose extras carry the file name, the age limit or the resource ids.
 * Each job moves a PlaylistStatus through setStatus, which also writes it to private
 * SharedPreferences, so the static getStatus helpers can read progress from any ContextWrapper
 * without a service instance. The playlist from the latest load or expand sits in a static field,
 * so a later expand or save job works on whatever was left there. Results go out as local
 * broadcasts, and cancel requests arrive through onStartCommand on the main thread.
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

public class Audioplayer_1588494064_a810038691_PlaylistManager extends IntentService {

    // Actions this IntentService can perform
    private static final String ACTION_LOAD = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_a810038691.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_a810038691.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_a810038691.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_a810038691.PlaylistManager.action.CANCEL";

    // Broadcast actions
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_a810038691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_a810038691.PlaylistManager.broadcast.ERROR";
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_a810038691.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_a810038691.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_a810038691.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Broadcast and intent extras
    public static final String EXTRA_FILENAME = "com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.mivorio.dev625086.app601991.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev625086.app601991.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev625086.app601991.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Preferences
    private static final String PREFS_NAME = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_a810038691.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Mirrors the last status written to preferences. These fields are volatile because
     * onStartCommand and onDestroy read or change them on the main thread while onHandleIntent
     * runs on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so the playlist outlives the service instance: IntentService stops once its queue is
     * empty, so a later expand or save job may run on a new instance and still finds the playlist
     * here.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1588494064_a810038691_PlaylistManager() {
        super("Audioplayer_1588494064_a810038691_PlaylistManager");
    }

    /**
     * Sets the maximum age to 0, which turns off the staleness check in loadPlaylist, so a file
     * found on disk is accepted whatever its timestamp.
     */
    static Intent createLoadIntent( final Context context, final String playlistFilename )
    {
        final Intent intent = new Intent( ACTION_LOAD, null, context, Audioplayer_1588494064_a810038691_PlaylistManager.class );
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    // Load and return a playlist
    private Playlist loadPlaylist( final String playlistFilename, final long oldTimeMillis) {
        // Returns null when no playlist is accepted: cancelled or failed loader, stale file,
        // missing file or read error. The caller turns null into a not-loaded broadcast. The
        // loader is kept in a field so onStartCommand and onDestroy can cancel it mid-load.
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if( loader == null )
        {
            return playlist;
        }

        try {
            // Age is measured against the time the load began, not the time it finished.
            final long currentTimeMillis = System.currentTimeMillis();

            loader.load(this, playlistFilename );
            if( loader.isCancelled() || loader.hasFailed() ) {
                return playlist;
            }

            final long fileTimeMillis = loader.timestamp;
            final long ageMillis = currentTimeMillis - fileTimeMillis;
            // Example: with a limit of 86,400,000 ms and a file timestamp 90,000,000 ms before
            // now, the age exceeds the limit and the result is STALE. A negative age (timestamp in
            // the future) is also STALE. A limit of 0 or less skips the check.
            if (oldTimeMillis > 0 && (ageMillis < 0 || ageMillis > oldTimeMillis)) {
                // Too old
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.readPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent stores the playlist in the static field
            // and broadcasts it.
            AudioService.onPlaylistLoaded( playlist );
        } catch(FileNotFoundException e ) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch( IOException e ) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Gives UNKNOWN when no status was ever written. The stored name is mapped back with valueOf,
     * so it must match a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus( final ContextWrapper contextWrapper ) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
        if( prefs != null ) {
            if( prefs.contains(PREFS_STATUS) ) {
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getPrefix() { return PREFS_NAME + "."; }

    static void setLoadedPlaylist( final Playlist playlist){
        loadedPlaylist = playlist;
    }

    /**
     * The do/while(false) lets any failed check break to the error tail; only a completed save
     * returns early after SAVED and its broadcast. A null playlist (nothing loaded yet) or a null
     * or empty file name ends as ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist( final Playlist playlist, final String playlistFilename ) {

        // Quick sanity check
        do
        {
            if( playlist == null || playlistFilename == null || "".equals(playlistFilename) ) {
                break;
            }

            setStatus(PlaylistStatus.SAVING);

            // The loader field now holds the saving loader; because status is SAVING, onDestroy
            // leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if( loader == null )
            {
                return;
            }

            try {
                loader.save(this, playlistFilename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } while( false );

        // Failed to save
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( playlistFilename, null );
    }

    /**
     * Each change is written through with commit, which is synchronous, so a getStatus call right
     * after sees the new value.
     */
    private void setStatus(final PlaylistStatus s) {
        status = s;
        saveStatus(PREFS_STATUS, status);
    }

    private void broadcastPlaylistSaved( final String filename)
    {
        Intent msg = new Intent();

        msg.setAction(ACTION_PLAYLIST_SAVED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);

        msg.putExtra(EXTRA_FILENAME, filename );
        broadcastManager.sendBroadcast(msg);
    }

    private void saveStatus( final String key, final PlaylistStatus s )
    {
        SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString(key, s.name() );
                editor.commit();
            }
        }
    }

    /**
     * Carries the status name set just before the call, such as ERROR_SAVING or
     * CANCELLED_EXPANDING, so receivers can tell why the job failed.
     */
    private void broadcastError( final String filename, final String playlistId ) {
        final Intent msg = new Intent();

        msg.setAction(ACTION_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, status.name());
        if( filename != null ) {
            msg.putExtra(EXTRA_FILENAME, filename );
        }
        if( playlistId != null ) {
            msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(msg);
    }

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    /**
     * These checks read the persisted status, so they reflect the last job's state even when no
     * service instance exists.
     */
    static boolean isExpanding( final ContextWrapper contextWrapper ) { return getStatus(contextWrapper) == PlaylistStatus.EXPANDING; }

    static boolean isLoadingOrExpanding( final ContextWrapper contextWrapper ) {
        final PlaylistStatus s = getStatus(contextWrapper);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding( final ContextWrapper contextWrapper ) {
        final PlaylistStatus s = getStatus(contextWrapper);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager; IntentService calls onCreate before any
        // onHandleIntent, so it is set in time.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader doing a save is not cancelled, so destroying the service does not cut off a
        // file write. A load in progress is marked cancelled.
        if( status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()) )
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if( expander != null && (expander.isRunning() || expander.isPending()) ) {
            expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Handles ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE and ACTION_CANCEL
     */
    @Override
    protected void onHandleIntent( final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first, so isLoadingOrExpanding is true for the whole job.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day in milliseconds when the extra is absent; createLoadIntent
                // always passes 0.
                final long track_list_expire_interval = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,24*60*60*1000);

                do {
                    Playlist loadedPlaylist = null;
                    if (playlistFileName == null || "".equals(playlistFileName)) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        break;
                    }

                    loadedPlaylist = loadPlaylist(playlistFileName, track_list_expire_interval);
                    // Cancellation is checked after the load returns. The flag set by
                    // onStartCommand, or a cancelled loader or expander, gives CANCELLED_LOADING
                    // and the error broadcast after the loop.
                    if( cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        break;
                    }

                    // On success the playlist is stored statically and its id broadcast; the
                    // return skips the error broadcast below.
                    if (loadedPlaylist != null) {
                        Intent msg = new Intent();
                        msg.setAction(ACTION_PLAYLIST_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);

                        Audioplayer_1588494064_a810038691_PlaylistManager.loadedPlaylist = loadedPlaylist;

                        msg.putExtra(EXTRA_FILENAME, playlistFileName);
                        msg.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(msg);
                        return;
                    }
                    // A null result without cancellation is reported as not loaded. The status
                    // name, such as STALE, NOT_FOUND or ERROR_LOADING, tells receivers the reason.
                    Intent msg = new Intent();
                    msg.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra(EXTRA_STATUS, status.name());
                    msg.putExtra(EXTRA_FILENAME, playlistFileName);
                    broadcastManager.sendBroadcast(msg);
                    // Don't want message to be sent below
                    return;
                } while (false);

                // If cancelled or failed to load
                broadcastError( playlistFileName, null );
            }
            else if( ACTION_EXPAND.equals(action)) {
                setStatus( PlaylistStatus.EXPANDING );

                // Works on the static playlist from an earlier load or expand; with none, the job
                // ends as ERROR_EXPANDING with neither file name nor id.
                Playlist playlistToExpand = loadedPlaylist;
                Playlist returnPlaylist = null;
                int files_res_id = 0;
                int titles_res_id = 0;
                int descriptions_res_id = 0;
                int track_types_res_id = 0;
                String playlistFileName = null;
                boolean saveAfterExpanding = false;
                String playlistId;

                do {
                    if( playlistToExpand == null ) {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, null );
                        return;
                    }
                    playlistId = playlistToExpand.id;

                    if( cancelled ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistToExpand.id );
                        return;
                    }

                    // Each id defaults to 0. The caller must pass a valid string-array id for all
                    // four, since getStringArray is called on each.
                    files_res_id = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    titles_res_id = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    descriptions_res_id = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    track_types_res_id = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    playlistFileName = intent.getStringExtra( EXTRA_FILENAME );
                    // Saving needs the extra set to true and a non-empty name. A null name passes
                    // this test and then ends as ERROR_SAVING inside savePlaylist.
                    saveAfterExpanding = (!"".equals(playlistFileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand and then save
                    if( playlistToExpand != null ) {
                        final Resources resources = getResources();
                        if( resources == null )
                        {
                            break;
                        }

                        expander = new Playlist.PlaylistExpander( playlistToExpand.id, playlistToExpand.title );
                        if( expander == null )
                        {
                            break;
                        }
                        String[] files = resources.getStringArray(files_res_id);
                        String[] titles = resources.getStringArray(titles_res_id);
                        String[] descriptions = resources.getStringArray(descriptions_res_id);
                        String[] track_types = resources.getStringArray(track_types_res_id);

                        // Copies the index, repeat and shuffle modes and the start position, so
                        // the expanded playlist keeps the current playback state.
                        expander.currentIndex = playlistToExpand.currentIndex;
                        expander.repeatMode = playlistToExpand.repeatMode;
                        expander.shuffleMode = playlistToExpand.shuffleMode;
                        expander.startPosition = playlistToExpand.startPosition;

                        returnPlaylist = expander.addTracks( files, titles, descriptions, track_types ).build();
                    }
                } while( false );

                // Checked after the loop, so a cancel that lands during addTracks discards the
                // built result.
                if( expander != null && expander.isCancelled() ) {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, playlistId );
                    return;
                }
                // On success AudioService is told, the static playlist is replaced and the
                // expanded broadcast goes out before any save. Receivers therefore see the
                // expansion before the save result.
                if( returnPlaylist != null ) {
                    setStatus( PlaylistStatus.EXPANDED );

                    AudioService.onPlaylistExpanded(returnPlaylist);

                    if( returnPlaylist != null ) {
                        Intent msg = new Intent();
                        msg.setAction(ACTION_PLAYLIST_EXPANDED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);

                        loadedPlaylist = returnPlaylist;

                        msg.putExtra(EXTRA_PLAYLIST_ID, returnPlaylist.id);
                        broadcastManager.sendBroadcast(msg);
                    }

                    // Save expanded playlist
                    if( saveAfterExpanding )
                    {
                        savePlaylist( returnPlaylist, playlistFileName );
                    }
                } else {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, playlistId );
                }
            }
            else if( ACTION_SAVE.equals( action )) {
                // Saves whatever the static field holds. SAVING is set here and again inside
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist( loadedPlaylist, playlistFileName );
            }
            else if( ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the running job
     * instead of waiting behind it. The cancel intent is still passed to super, so it later
     * reaches onHandleIntent, whose cancel branch is empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if( intent != null )
        {
            final String action = intent.getAction();
            if( ACTION_CANCEL.equals( action ) ) {
                cancelled = true;
                if( loader != null )
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if( expander != null )
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
