/*
 * Runs playlist load, expand and save requests on the worker thread of an IntentService, and keeps
 * one loaded playlist in a static field shared with other components. onHandleIntent picks a
 * branch by action. A load reads a file through a PlaylistLoader. An expand rebuilds the loaded
 * playlist with tracks from string-array resources through a PlaylistExpander, and may then save
 * it. A save writes the loaded playlist. Each step stores a PlaylistStatus in shared preferences,
 * so the static isLoading, isExpanding and isSaving checks work from any context. Results go out
 * as local broadcasts carrying the file name or playlist id. A cancel intent is handled in
 * onStartCommand, before it is queued.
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

public class Audioplayer_1588494064_f4fa381075_PlaylistManager extends IntentService {
	/**
	 * Shared across service instances; set by the loaded and expanded broadcasts or by
	 * setLoadedPlaylist, and read by expand and save requests.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader
	 * cancelled while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never set back to false, so it stays true for the rest of
	 * this instance's life; checked after a load and before an expand.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status; setStatus also persists it so other components can read
	 * it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	public Audioplayer_1588494064_f4fa381075_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super("Audioplayer_1588494064_f4fa381075_PlaylistManager");
	}
	
    /**
     * Sets a maximum age of 0, which loadPlaylist treats as accepting a stored playlist of any
     * age.
     */
    static Intent createLoadIntent (Context context, String path) {
    	Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1588494064_f4fa381075_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, path);
        i.putExtra(MAX_AGE_MILLISECS, 0L);
		return i;
	}
    
	/**
	 * Returns the playlist read from path, or null when it is stale, missing, unreadable, failed
	 * or cancelled. On a cancel or a failure, status is left as the LOADING set by the caller.
	 */
	private Playlist loadPlaylist (String path, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startingAt = System.currentTimeMillis();
				loader.load(this, path);
				if (!loader.isCancelled() && !loader.hasFailed()) {   // load not cancelled
					// Age is measured against the moment this call started. With a timestamp 2
					// hours earlier, age is 7,200,000 ms, which passes the 24-hour default of
					// 86,400,000 ms.
					long age = startingAt - loader.timestamp;
					// A max age of 0 or less skips the check. Otherwise a negative age, from a
					// timestamp later than the start, counts as stale.
					if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the loaded broadcast, which onHandleIntent
						// sends later.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// found stale playlist and told not to use it
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status instead of a load error; this catch
				// must come before the wider IOException catch.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Stored values come from saveStatus using
	 * name(), so valueOf maps them back to the enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS_KEY)) {
			currentStatus = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return currentStatus;
	}
	
    /**
     * Shared prefix for the action and broadcast names; PREF_FILENAME is this prefix without its
     * final dot.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev625086.app601991.Audioplayer_1588494064_f4fa381075.PlaylistManager.";
    }

    /**
     * Actions dispatched by onHandleIntent; ACTION_CANCEL takes effect in onStartCommand instead.
     */
    static final String ACTION_LOAD = getActionPrefix().concat("action.LOAD");
    static final String ACTION_EXPAND = getActionPrefix().concat("action.EXPAND");
    static final String ACTION_SAVE = getActionPrefix().concat("action.SAVE");
    static final String ACTION_CANCEL = getActionPrefix().concat("action.CANCEL");

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app process get them.
     */
    static final String BROADCAST_ERROR = getActionPrefix().concat("broadcast.ERROR");
    static final String BROADCAST_LOADED = getActionPrefix().concat("broadcast.PLAYLIST_LOADED");
    static final String BROADCAST_NOT_LOADED = getActionPrefix().concat("broadcast.PLAYLIST_NOT_LOADED");
    static final String BROADCAST_EXPANDED = getActionPrefix().concat("broadcast.PLAYLIST_EXPANDED");
    static final String BROADCAST_SAVED = getActionPrefix().concat("broadcast.PLAYLIST_SAVED");

    static final String EXTRA_FILENAME =
    	"com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev625086.app601991.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev625086.app601991.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev625086.app601991.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev625086.app601991.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev625086.app601991.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Carries the status name, so receivers of an error or not-loaded broadcast can tell the
     * causes apart.
     */
    static final String EXTRA_STATUS = "com.mivorio.dev625086.app601991.PlaylistManager.extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev625086.app601991.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Load age limit in milliseconds; if the extra is absent, onHandleIntent uses 24 hours.
     */
    static final String MAX_AGE_MILLISECS = "com.mivorio.dev625086.app601991.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Drops the trailing dot of the prefix to name the preferences file.
	 */
	static final String PREF_FILENAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);
	private static final String PREF_STATUS_KEY = "STATUS";

	
    /**
     * Lets another component supply the playlist that later expand and save requests work on.
     */
    static void setLoadedPlaylist (Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Writes through a PlaylistLoader that wraps the playlist. A null playlist or a null or empty
     * filename fails at once with ERROR_SAVING and an error broadcast, and no file is touched.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
        	sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                    loader.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			sendSavedBroadcast(filename);
            } catch (IOException e) {
                    e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_SAVING);
    			sendErrorBroadcast(filename, null);
            }
            }
    	}
    }
    
	/**
	 * Every status change goes through here, so the field and the stored value stay in step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS_KEY, status);
	}

	private void sendSavedBroadcast(String filename) {
 		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously, so the status is stored before the broadcast that follows, and
	 * a receiver calling readStatus sees it.
	 */
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences preferences = getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }


    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    /**
     * EXPANDING counts as loading here as well.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus currentStatus = readStatus(context);
    	return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts, because an expand request can end by saving its result.
     */
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus currentStatus = readStatus(context);
    	return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this, and onHandleIntent only runs after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled, so the file write is not disturbed; a
        // pending or running load is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
        }

    /**
     * Runs on the single worker thread, one intent at a time, so a load, an expand and a save
     * never overlap. Each branch sets a starting status, then an end status and a broadcast. For a
     * save, savePlaylist sends the broadcast.
     */
    @Override
    protected void onHandleIntent (Intent intent) {
    	if (intent != null) {
    	final String action = intent.getAction();
	    	if (ACTION_LOAD.equals(action)) {      // Load Playlist
    			setStatus(PlaylistStatus.LOADING);
    			final String path = intent.getStringExtra(EXTRA_FILENAME);
				// Intents from createLoadIntent always carry 0, so this default applies only to
				// intents built without the extra.
				final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); //defaults to 24 hours
				if (path == null || "".equals(path)) { 		//invalid filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(path, null);
				} else {
					Playlist playlist = loadPlaylist(path, maxAge);
					// A cancel wins over any result, even a playlist that was read before the
					// cancel arrived.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(path, null);
					} else if (playlist != null) {
						sendLoadedBroadcast(path, playlist);
					} else {
						// Null here covers stale, missing, unreadable and failed loads; the status
						// extra tells them apart.
						sendNotLoadedBroadcast(path);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) { 		// Expand Playlist
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = loadedPlaylist;
				if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				} else {
				// Kept so the error broadcasts below can name the playlist.
				String oldId = pl.id;
				// Each id must name a string-array resource, because getStringArray throws for an
				// id it cannot find.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);	
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, and savePlaylist then reports ERROR_SAVING; an
				// empty one turns saving off.
				final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                // A cancel that arrived before this request started stops it here.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, pl.id);
                    return;
                } else {
                        Resources resources = getResources();
                        if (resources != null) {
    				expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                            if (expander != null) {
    				String files[] = resources.getStringArray(filesResId);	
    				String titles[] = resources.getStringArray(titlesResId);
    				String descriptions[] = resources.getStringArray(descriptionsResId);
    				String trackTypes[] = resources.getStringArray(trackTypesResId);
    				// Carries the shuffle mode, repeat mode, current index and start position of
    				// the old playlist over to the rebuilt one.
    				expander.shuffleMode = pl.shuffleMode;
    				expander.currentIndex = pl.currentIndex;
                                expander.repeatMode = pl.repeatMode;
                                expander.startPosition = pl.startPosition;
    				playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
    			}
                        }
                }
                // A cancel during addTracks or build discards the result.
                if (expander != null && expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	sendErrorBroadcast(null, oldId);
                } else if (playlist != null) {
    				setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the new playlist before the expanded broadcast, which also
                    // makes it the shared loaded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
    				sendExpandedBroadcast(playlist);
    			}
    					// Runs after EXPANDED is stored and broadcast, so status then moves on to
    					// SAVING and then SAVED or ERROR_SAVING.
    					if (save) {
    				savePlaylist(playlist, filename);
                    }
    			} else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, oldId);
                    }
				}
			} else if (ACTION_SAVE.equals(action)) { // Save Playlist
                // Saves whatever loadedPlaylist holds at this moment; savePlaylist checks for a
                // null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
		}
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued. A cancel therefore
     * reaches the loader and expander of the request already running. The cancel intent is still
     * queued, and onHandleIntent then ignores it.
     */
    @Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancel: set the flag, stop any running loader or expander and stop the service.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reads the status from the field, so callers set it first; a null filename or id is left out
	 * of the intent.
	 */
	private void sendErrorBroadcast (String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
	private void sendNotLoadedBroadcast(String filename) {
 		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void sendLoadedBroadcast(String filename, Playlist playlist) {
 		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Also makes this the shared loaded playlist; receivers get only its id and fetch the
		// playlist through getLoadedPlaylist.
		loadedPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void sendExpandedBroadcast(Playlist playlist) {
 		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Replaces the shared loaded playlist with the expanded one before broadcasting its id.
		loadedPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
