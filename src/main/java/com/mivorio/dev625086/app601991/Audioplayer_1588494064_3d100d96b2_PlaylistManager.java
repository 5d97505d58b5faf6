/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Outcomes are reported as local broadcasts. Every step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so other components can query progress through the static
 * readers. The static currentPlaylist links the steps: a successful load sets it, expand reads and
 * replaces it, and save writes it out, so an expand needs a prior load or setCurrentPlaylist.
 * Cancel requests are handled on the main thread in onStartCommand, which sets volatile flags that
 * the worker thread checks after each long step.
 */
package com.mivorio.dev625086.app601991;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588494064_3d100d96b2_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_3d100d96b2.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_3d100d96b2.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_3d100d96b2.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_3d100d96b2.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_3d100d96b2.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_3d100d96b2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_3d100d96b2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_3d100d96b2.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_3d100d96b2.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev625086.app601991.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev625086.app601991.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev625086.app601991.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used only when a load intent has no max-age extra: 24 * 60 * 60 * 1000 = 86,400,000 ms, one
     * day. createLoadIntent passes 0 instead, which accepts any age.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = (24 * 60 * 60 * 1000);

    /**
     * Assigned in onCreate and used by every broadcast, so it is null until onCreate has run.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    private static final String SHARED_PREF_NAME = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_3d100d96b2.PlaylistManager";
    private static final String SHARED_PREF_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;
    
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Static, so it is shared across service instances and outlives onDestroy for as long as the
     * process lives.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1588494064_3d100d96b2_PlaylistManager() {
        super("Audioplayer_1588494064_3d100d96b2_PlaylistManager");
    }

    /**
     * Matches the leading part of the ACTION_ and broadcast names, but not the EXTRA_ keys, which
     * use a shorter prefix.
     */
    public static String getActionPrefix() { return "com.mivorio.dev625086.app601991.Audioplayer_1588494064_3d100d96b2.PlaylistManager."; }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the playlist being written, so it is left alone to let
        // the save finish; the expander is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.builder != null) {
            if (this.builder.isPending() || this.builder.isRunning()) {
                this.builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // IntentService handles queued intents one after another, so a cancel queued behind a
            // long load would only run after that load finished; acting here on the main thread
            // flags the running work at once. stopSelf then leads to onDestroy.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.builder != null) {
                    this.builder.cancel();
                }
                this.stopSelf();
            }
        }
        // The super call queues every intent, including cancel, for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1588494064_3d100d96b2_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1588494064_3d100d96b2_PlaylistManager.currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588494064_3d100d96b2_PlaylistManager.currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences s = context.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (s != null) {
            if (s.contains(SHARED_PREF_STATUS)) {
                String name = s.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(name);
            }
        }
        return result;
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the stored
     * timestamp is within the age limit; otherwise it returns null. For example, with the default
     * 86,400,000 ms limit, a playlist stamped 90,000,000 ms before the request gets STALE and
     * null. A timestamp later than now also counts as STALE unless the limit is non-positive. If
     * the loader fails or is cancelled without throwing, no status is set here, so the caller's
     * LOADING stays in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
        Playlist result = null;
    	this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before load, so age is measured from when the request began.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) { // error or cancel
                    long playlistTime = loader.timestamp;
                    long elapsed = now - playlistTime;
                    // a non-positive maximum age accepts a playlist of any age
                    if (maxAgeMilliseconds <= 0 || (elapsed >= 0 && elapsed <= maxAgeMilliseconds)) {
                        result = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent stores
                        // it and broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnf) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioex) {
                errorStatus = PlaylistStatus.ERROR_LOADING;
            	ioex.printStackTrace();
            }
            // UNKNOWN works as a "no exception" marker here; only a caught exception overrides the
            // status set above.
            if (errorStatus != PlaylistStatus.UNKNOWN) {
                setStatus(errorStatus);
            }
            return result;
        }
        return result;
    }

    /**
     * commit() writes synchronously, so once this returns, readStatus from any component sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.putStatus(SHARED_PREF_STATUS, status);
    }

    private void putStatus(String name, PlaylistStatus status) {
        SharedPreferences s = this.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (s != null) {
            SharedPreferences.Editor e = s.edit();
            if (e != null) {
                e.putString(name, status.name());
                e.commit();
            }
        }
    }

    /**
     * The current status name is the only reason given, so callers must call setStatus before
     * broadcasting. The filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audioplayer_1588494064_3d100d96b2_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1588494064_3d100d96b2_PlaylistManager.EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
            	// load.
            	setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist result = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    result = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked after loading and wins over a loaded result. A
                    // builder cancelled during an earlier expand also counts, and because
                    // cancelled is never reset, every later load in this instance reports
                    // CANCELLED_LOADING.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result means STALE, NOT_FOUND or ERROR_LOADING, or LOADING left
                        // over when the loader failed without throwing; receivers tell these apart
                        // from the status extra.
                        if (result == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            if (result != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast, so receivers can
                                // fetch it with getCurrentPlaylist.
                                Audioplayer_1588494064_3d100d96b2_PlaylistManager.currentPlaylist = result;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Needs a playlist from a prior load or setCurrentPlaylist; without one, the outer
                // else reports ERROR_EXPANDING.
                Playlist playlist = Audioplayer_1588494064_3d100d96b2_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    String id = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Each id must name a string-array resource, because getStringArray throws
                    // Resources.NotFoundException for an id it cannot find, including the 0
                    // default.
                    int availableAudioId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename extra is null, which passes this test. savePlaylist then
                    // rejects it, so the expand reports EXPANDED and the save reports
                    // ERROR_SAVING.
                    boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // The cancel check runs before any work, so nothing is built and the current
                    // playlist stays unchanged.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources r = this.getResources();
                        if (r != null) {
                            this.builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.builder != null) {
                                String[] files = r.getStringArray(availableAudioId);
                                String[] titles = r.getStringArray(titlesId);
                                String[] descriptions = r.getStringArray(descriptionsId);
                                String[] trackTypes = r.getStringArray(trackTypesId);
                                // Playback settings are copied so that the expanded playlist keeps
                                // the original's shuffle, repeat, index and start position.
                                this.builder.shuffleMode = playlist.shuffleMode;
                                this.builder.repeatMode = playlist.repeatMode;
                                this.builder.currentIndex = playlist.currentIndex;
                                this.builder.startPosition = playlist.startPosition;
                                expandedPlaylist = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation during the build wins even if build returned a playlist.
                    if (this.builder != null && this.builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist before currentPlaylist
                            // is replaced and before the broadcast.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audioplayer_1588494064_3d100d96b2_PlaylistManager.currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs after the expanded broadcast, so the status moves
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            if (save) {
                            	savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(Audioplayer_1588494064_3d100d96b2_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// intent not currently used; onStartCommand is used instead
            }
        }
    }

    /**
     * Any invalid input, meaning a null playlist or a null or empty filename, or any IOException
     * from the write, ends in ERROR_SAVING with an error broadcast. Success sets SAVED and
     * broadcasts the filename. The new loader replaces this.loader, so onDestroy's SAVING check
     * protects this one.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean saved = false;
    	if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
			try {
				this.loader.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
	            saved = true;
	            broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	// Reached both for rejected input and for a failed write, so both report the same way.
    	if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
    	}
    }
}
